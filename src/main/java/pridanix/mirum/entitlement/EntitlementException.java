package pridanix.mirum.entitlement;

import pridanix.mirum.ViewerException;
import pridanix.mirum.ViewerExceptionCode;

/**
 * An entitlement or authentication failure, with the message the entitlement server gave for
 * the user, if any.
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final String _userFacingMessage;

    public EntitlementException(ViewerExceptionCode errorCode, String msg, String userFacingMessage)
    {
        super(errorCode, msg);
        _userFacingMessage = userFacingMessage;
    }

    public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary)
    {
        super(errorCode, msg, isTemporary);
        _userFacingMessage = null;
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        return _userFacingMessage;
    }
}
