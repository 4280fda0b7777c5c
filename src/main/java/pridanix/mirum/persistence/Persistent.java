package pridanix.mirum.persistence;

/**
 * Persistent interface
 * This interface can be implemented by any persisted data object.
 * It allows for customization of post construction.
 */
public interface Persistent {

    public void postConstruct();

    /**
     * Lets each implementation decide whether its postConstruct step applies.
     */
    public boolean shouldPostConstruct();

}
