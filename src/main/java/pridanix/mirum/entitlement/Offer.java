package pridanix.mirum.entitlement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One purchasable product shown on the paywall: the store product id and the texts to display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer
{
    public String id;
    public String label;
    public String description;
    public String price;

    public Offer()
    {
        id = null;
        label = null;
        description = null;
        price = null;
    }
}
