/*
 * Injects OperationProgressWheel for Dagger in two steps. It fills the wheel's own ThreadUtils
 * field, then hands the object to the members binding of its superclass ProgressWheel. attach
 * resolves both bindings through the Linker, and getDependencies reports both so the graph links
 * them. injectMembers relies on attach having run first.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<OperationProgressWheel>} implementation
 * which satisfies Dagger's infrastructure requirements to inject dependencies
 * into OperationProgressWheel
 */
public final class OperationProgressWheel$$InjectAdapter
		extends Binding<OperationProgressWheel>
		implements MembersInjector<OperationProgressWheel> {

  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter(){
    // A null provide key with a members key means fields are injected into an existing wheel, not
    // created; false marks it as not a singleton.
    super(null,
        "members/pridanix.mirum.collectionview.view.OperationProgressWheel",
        false,
        OperationProgressWheel.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding(
        "pridanix.mirum.utils.concurrent.ThreadUtils",
        OperationProgressWheel.class,
        getClass().getClassLoader());
    // mustHaveInjections false accepts ProgressWheel even if it declares no injected fields of its
    // own; library true marks the binding as a library entry.
    supertype = (Binding<ProgressWheel>)
        linker.requestBinding(
        "members/pridanix.mirum.collectionview.view.ProgressWheel",
        OperationProgressWheel.class,
        getClass().getClassLoader(),
        /* mustHaveInjections */ false,
        /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    // Runs after this class's own field is set, so the ProgressWheel-level members are injected on
    // the same object.
    supertype.injectMembers(object);
  }

}
