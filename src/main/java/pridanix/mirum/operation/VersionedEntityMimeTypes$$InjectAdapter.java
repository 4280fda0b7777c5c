/*
 * Supplies VersionedEntityMimeTypes to the Dagger graph through its no-argument constructor; with
 * no injected members, get needs no attach step.
 */
package pridanix.mirum.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection Adapter for {@link VersionedEntityMimeTypes}
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {

    public VersionedEntityMimeTypes$$InjectAdapter() {
        // The true flag marks the binding as a singleton, so the graph keeps one shared instance.
        super("pridanix.mirum.operation.VersionedEntityMimeTypes", "members/pridanix.mirum.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
    }

    @Override
    public VersionedEntityMimeTypes get() {
        VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
        return result;
    }
}
