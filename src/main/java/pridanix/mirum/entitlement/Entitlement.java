package pridanix.mirum.entitlement;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The entitlement server's answer for one product id, as cached by {@link EntitlementService}. An
 * entry with isEntitlement false records that the user does not own the product. The signature,
 * key id and access ticket are sent with downloads of protected content.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Entitlement
{
    private String productId;
    private boolean isEntitlement;
    private String signature;
    private String signingKeyId;
    private String accessTicket;
    private String subscriberId;
    private String subscriberType;
    /** Milliseconds since the epoch after which the entry is expired; 0 means it does not expire. */
    private long expirationDate;

    Entitlement()
    {
    }

    /**
     * A non-entitlement for a product the server did not answer for.
     */
    Entitlement(String productId)
    {
        this.productId = productId;
        this.isEntitlement = false;
    }

    public String getProductId()
    {
        return productId;
    }

    public boolean isEntitlement()
    {
        return isEntitlement;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getSigningKeyId()
    {
        return signingKeyId;
    }

    public String getAccessTicket()
    {
        return accessTicket;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public String getSubscriberType()
    {
        return subscriberType;
    }

    boolean isExpired(long now)
    {
        return expirationDate > 0 && expirationDate <= now;
    }
}
