/*
 * Lets the Dagger graph build PersistenceManager instances. attach() must run first to look up
 * bindings for ModelObjectCache and ApplicationOpenHelper, and getDependencies() reports both as
 * member-injection needs. get() calls the no-arg constructor, then injectMembers() writes each
 * binding's value into the matching package-visible field.
 */
package pridanix.mirum.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
  private Binding<ApplicationOpenHelper> _helper;
  private Binding<ModelObjectCache> _modelObjectCache;

  public PersistenceManager$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching the @Singleton on PersistenceManager.
    super("pridanix.mirum.persistence.PersistenceManager", "members/pridanix.mirum.persistence.PersistenceManager", true, PersistenceManager.class);
  }
  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>)linker.requestBinding("pridanix.mirum.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
    _helper = (Binding<ApplicationOpenHelper>)linker.requestBinding("pridanix.mirum.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }
  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(PersistenceManager object) {
    // The fields are written directly, so they must stay non-private.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
