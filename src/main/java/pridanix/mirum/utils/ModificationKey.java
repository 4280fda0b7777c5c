package pridanix.mirum.utils;

/**
 * An opaque write-permission token. An {@link KeyValidator} (usually an operation owner) hands one
 * instance to the state changing operation it accepts; model setters only accept a key that their
 * validator recognises. Keys are compared by identity.
 */
public final class ModificationKey {

    @Override
    public String toString() {
        return "ModificationKey@" + Integer.toHexString(System.identityHashCode(this));
    }
}
