package pridanix.mirum.entitlement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of the entitlement server's JSON answers. A failed call carries errorCode (the name of a
 * ViewerExceptionCode) and message (text that may be shown to the user).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitlementResponse
{
    public String errorCode;
    public String message;

    public EntitlementResponse()
    {
        errorCode = null;
        message = null;
    }
}
