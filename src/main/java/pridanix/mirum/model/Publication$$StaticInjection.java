/*
 * Fills Publication's static _persistenceManager field. attach requests the PersistenceManager
 * binding from the linker, and inject later copies its instance into the field, so attach must
 * come first.
 */
package pridanix.mirum.model;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Publication$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", Publication.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        Publication._persistenceManager = _persistenceManager.get();
    }
}
