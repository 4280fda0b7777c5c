/*
 * Result of a sign-in request; httpResponseCode stays -1 and token and errorCode stay null unless
 * a reply sets them.
 */
package pridanix.mirum.entitlement;

public class DirectEntitlementResponse
{
    public int httpResponseCode;
    public String token;
    public String errorCode;

    public DirectEntitlementResponse()
    {
        this.httpResponseCode = -1;
        this.token = null;
        this.errorCode = null;
    }
}
