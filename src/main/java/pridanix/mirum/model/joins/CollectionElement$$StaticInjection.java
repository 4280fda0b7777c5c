/*
 * Fills the static persistence manager of CollectionElement: attach asks the linker for the
 * PersistenceManager binding, and inject then copies that binding's instance into the static
 * field, so attach must run before inject.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of CollectionElement.
 */
public final class CollectionElement$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        CollectionElement._persistenceManager = _persistenceManager.get();
    }

}
