/*
 * An immutable pair of error code and description, which DefaultWebEventRecorder logs on a request
 * error.
 */
package wb;

/**
 * Why a request of the web view failed.
 */
public class WebErrorInfo {
    public final int errorCode;
    public final String description;

    public WebErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }
}
