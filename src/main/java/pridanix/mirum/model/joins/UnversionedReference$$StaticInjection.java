/*
 * Sets UnversionedReference's static PersistenceManager through Dagger. attach() resolves the
 * binding from the linker and must precede inject(), which stores the value in the class-wide
 * field that getDao() relies on.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
