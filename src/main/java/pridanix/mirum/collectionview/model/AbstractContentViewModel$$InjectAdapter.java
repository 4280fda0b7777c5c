package pridanix.mirum.collectionview.model;

import pridanix.mirum.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code javax.inject.Provider} implementation for {@link pridanix.mirum.collectionview.model.AbstractContentViewModel}.
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  /**
   * Resolved in attach and must be set before injectMembers runs.
   */
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // The null provide key and the members key mark this as a members-only binding; it injects
    // fields and does not construct instances.
    super(null, "members/pridanix.mirum.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Requested by its fully qualified type name; the requesting class is passed so an unresolved
    // binding can be reported against it.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  /**
   * Returns the set of all objects required by this {@link dagger.internal.Binding}.  Used
   * internally to link bindings/providers together at run time according to their
   * dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency, since it fills a field and is not a constructor argument.
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given instance,
   * satisfying their dependencies.
  */
  @Override
  public void injectMembers(AbstractContentViewModel object) {
    // Works because the field has package access and this adapter is in the same package.
    object._signalFactory = _signalFactory.get();
  }

}
