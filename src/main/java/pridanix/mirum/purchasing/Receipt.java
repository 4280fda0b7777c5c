package pridanix.mirum.purchasing;

/**
 * Proof of a store purchase, sent to the entitlement server for verification: the purchase data
 * exactly as the store signed it, and the store's signature.
 */
public class Receipt
{
    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final String signedData;
    public final String signature;

    public Receipt(String productId, String orderId, String purchaseToken, String signedData, String signature)
    {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signedData = signedData;
        this.signature = signature;
    }
}
