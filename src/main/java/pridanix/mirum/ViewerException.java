/*
 * Abstract base for viewer errors. Each one carries a ViewerExceptionCode, appends it to the
 * message as " (Code X)", and can be flagged temporary. getUserFacingErrorMessage returns null
 * here for subclasses to override.
 */
package pridanix.mirum;

public abstract class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    /**
     * Only the third constructor sets this flag; the other two leave it false.
     */
    public boolean temporary = false;

    public ViewerException(ViewerExceptionCode errorCode, String msg) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause) {
        super(msg + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
        super(msg + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    public String getUserFacingErrorMessage() {
        return null;
    }
}
