package wb;

/**
 * The answer to a request of the web view (the recorder takes it as it comes; no member is read).
 */
public class WebResponseInfo {
}
