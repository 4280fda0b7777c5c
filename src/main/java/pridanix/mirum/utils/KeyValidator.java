package pridanix.mirum.utils;

/**
 * Something that decides whether a {@link ModificationKey} may modify its data.
 */
public interface KeyValidator {

    /**
     * @param key the key offered by a caller that wants to modify data
     * @return true if the key is the one currently granted (by this validator or its parent)
     */
    boolean validateKey(ModificationKey key);
}
