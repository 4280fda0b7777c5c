/*
 * Fills CardTemplate's static PersistenceManager field. attach requests the binding from the
 * linker, and inject, which must come after attach, copies the provided instance into the static
 * field that CardTemplate.getDao relies on.
 */
package pridanix.mirum.model;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A Dagger static injection adapter.
 */
public final class CardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager =
        (Binding<PersistenceManager>) linker.requestBinding(
            "pridanix.mirum.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
