package pridanix.mirum.operation.refresh;

import pridanix.mirum.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code pridanix.mirum.operation.refresh.CollectionRefreshOperation}
 * injections.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // Members-only binding with no provider key and no singleton scope. It only fills @Inject
    // fields on instances created elsewhere.
    super(null, "members/pridanix.mirum.operation.refresh.CollectionRefreshOperation", false, pridanix.mirum.operation.refresh.CollectionRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("pridanix.mirum.operation.helpers.CollectionDependencyHelper", pridanix.mirum.operation.refresh.CollectionRefreshOperation.class, getClass().getClassLoader());
    // Requests the EntityRefreshOperation members binding so that inherited @Inject fields are
    // filled too.
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/pridanix.mirum.operation.refresh.EntityRefreshOperation", pridanix.mirum.operation.refresh.CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve bindings from a linker's repository
   * to satisfy 'dependencies' in a way that is sensitive to a binding's
   * scope.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(pridanix.mirum.operation.refresh.CollectionRefreshOperation object) {
    object._helper = _helper.get();
    // This class's own field is set first. The supertype then fills the fields declared on
    // EntityRefreshOperation and its parents.
    supertype.injectMembers(object);
  }

}
