/*
 * Dagger member injector for the layout refresh operation: attach requests bindings for the entity
 * factory, the background executor and the parent refresh operation's members, and injectMembers
 * fills the layout's own fields before delegating to that parent injector.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code pridanix.mirum.operation.refresh.LayoutRefreshOperation}
 * injections.
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    // Members-only binding: with a null provide key it injects fields of existing instances and
    // never constructs one.
    super(null, "members/pridanix.mirum.operation.refresh.LayoutRefreshOperation", false, pridanix.mirum.operation.refresh.LayoutRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", pridanix.mirum.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", pridanix.mirum.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader());
    // Chained to the parent's members binding, so one injectMembers call reaches
    // EntityRefreshOperation and, through it, Operation.
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/pridanix.mirum.operation.refresh.EntityRefreshOperation", pridanix.mirum.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve bindings from a linker's repository
   * to satisfy 'dependencies' in a way that is sensitive to a binding's
   * scope.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(pridanix.mirum.operation.refresh.LayoutRefreshOperation object) {
    // The layout class declares its own _entityFactory that hides the parent's, so this line sets
    // the layout's copy and the parent injector called below sets the hidden one; both end up
    // filled.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }

}
