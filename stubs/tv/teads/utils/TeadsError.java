// Stand-in of the Teads ad SDK's TeadsError (an ad service is not rebuilt here).
package tv.teads.utils;

/** Why an ad could not be loaded. */
public class TeadsError {
    private final String message;
    private final int errorCode;

    public TeadsError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
