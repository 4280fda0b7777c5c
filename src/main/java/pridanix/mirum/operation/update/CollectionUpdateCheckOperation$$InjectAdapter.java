/*
 * Fills the injected field of a CollectionUpdateCheckOperation through the Dagger object graph. It
 * sets the helper from its own binding, then passes the object to the EntityUpdateCheckOperation
 * members binding, which fills the inherited fields.
 */
package pridanix.mirum.operation.update;

import pridanix.mirum.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject into an object built elsewhere, with
    // its constructor arguments; it cannot create one.
    super(null, "members/pridanix.mirum.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("pridanix.mirum.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    // The parent is requested by its members key so that its own adapter fills the inherited
    // fields.
    supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/pridanix.mirum.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionUpdateCheckOperation object) {
    object._helper = _helper.get();
    // The parent binding runs last. Both bindings come from attach, so that call must come first.
    supertype.injectMembers(object);
  }

}
