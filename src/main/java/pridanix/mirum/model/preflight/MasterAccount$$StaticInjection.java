/*
 * Sets MasterAccount's static PersistenceManager field from the object graph: attach resolves the
 * binding through the linker, and inject, which needs attach to have run first, writes its value
 * into the static field.
 */
package pridanix.mirum.model.preflight;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MasterAccount$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        MasterAccount._persistenceManager = _persistenceManager.get();
    }

}
