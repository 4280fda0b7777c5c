/*
 * Fills SharedResource's static _signalFactory and _persistenceManager for Dagger: attach resolves
 * both bindings through the linker, and inject copies their provided instances into the fields.
 * inject has to run before any SharedResource is constructed, because every instance creates its
 * change signal from _signalFactory during field initialization.
 */
package pridanix.mirum.model;

import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _signalFactory= (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
        _persistenceManager= (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        SharedResource._signalFactory= _signalFactory.get();
        SharedResource._persistenceManager= _persistenceManager.get();
    }
}
