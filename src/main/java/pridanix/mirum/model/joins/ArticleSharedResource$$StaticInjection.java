/*
 * Fills ArticleSharedResource's static PersistenceManager field through Dagger. attach looks up
 * the binding by its key, and inject then stores that binding's instance in the static field,
 * which getDao needs before its first call.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
