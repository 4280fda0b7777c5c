/*
 * Sets LayoutCardTemplate's static PersistenceManager through Dagger. attach() must run first to
 * resolve the binding from the linker; inject() then copies the value into the class-wide field
 * that getDao() reads.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
