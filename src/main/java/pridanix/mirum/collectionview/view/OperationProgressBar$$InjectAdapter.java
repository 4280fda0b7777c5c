/*
 * Fills OperationProgressBar's injected ThreadUtils field for Dagger. attach resolves the
 * ThreadUtils binding by key through the Linker, getDependencies reports it, and injectMembers
 * copies the bound instance into the bar. attach must come first.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<OperationProgressBar>} implementation
 * which satisfies Dagger's infrastructure requirements to inject dependencies
 * into OperationProgressBar
 */
public final class OperationProgressBar$$InjectAdapter
		extends Binding<OperationProgressBar>
		implements MembersInjector<OperationProgressBar> {

  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter(){
    // A null provide key with a members key means this binding only injects fields into an
    // existing bar; false marks it as not a singleton.
    super(null,
        "members/pridanix.mirum.collectionview.view.OperationProgressBar",
        false,
        OperationProgressBar.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding(
        "pridanix.mirum.utils.concurrent.ThreadUtils",
        OperationProgressBar.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    // Direct field write, allowed because _threadUtils is package-private.
    object._threadUtils = _threadUtils.get();
  }

}
