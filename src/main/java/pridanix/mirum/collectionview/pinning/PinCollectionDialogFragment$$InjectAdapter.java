/*
 * Feeds the pin dialog its pin manager, background executor, analytics events and database helper
 * through Dagger's linker. attach looks up each binding by key string, and getDependencies lists
 * those bindings for members injection. injectMembers then copies one value from each binding into
 * the fragment's fields. get and injectMembers rely on attach having run first, or the binding
 * fields are still null.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An inject adapter for PinCollectionDialogFragment
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        // Not a singleton, so each get() constructs a fresh fragment. Both keys name the same
        // class.
        super("pridanix.mirum.collectionview.pinning.PinCollectionDialogFragment", "members/pridanix.mirum.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        _pinManager = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are members-injection dependencies because the fragment receives them through
        // fields, with no constructor arguments.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PinCollectionDialogFragment get() {
        // Construction and field filling happen together here, so callers of get() receive a fully
        // injected fragment.
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinCollectionDialogFragment object) {
        // Direct assignment works because the fragment's injected fields are package-private in
        // this same package.
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
