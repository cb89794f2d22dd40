/*
 * Holds the request's URL, the only field the recorder reads.
 */
package wb;

/**
 * A request of the web view.
 */
public class WebRequestInfo {
    public final String url;

    public WebRequestInfo(String url) {
        this.url = url;
    }
}
