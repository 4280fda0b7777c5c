/*
 * Supplies PagedChunk instances to Dagger and fills their three injected instance fields. attach
 * must run first so the linker resolves bindings for the entity factory, background executor and
 * database utilities. getDependencies reports these as members-injection dependencies. get builds
 * a chunk with the no-argument constructor and then calls injectMembers, which copies each
 * binding's current value into the chunk's fields.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk>
{
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PagedChunk$$InjectAdapter()
  {
    // The second key is the members-only key, and false marks the binding as non-singleton, so
    // each get call builds a new chunk.
    super("pridanix.mirum.model.PagedChunk", "members/pridanix.mirum.model.PagedChunk", false, PagedChunk.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", PagedChunk.class,
        getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", PagedChunk.class,
        getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", PagedChunk.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override
  public PagedChunk get()
  {
    // The no-argument constructor calls the static signal factory, so static injection into
    // PagedChunk has to have run before this point.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PagedChunk object)
  {
    // Fields are assigned directly, so a chunk passed in here gets its existing references
    // overwritten.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
