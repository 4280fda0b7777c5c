package pridanix.mirum.preflightview;

import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<PreflightProjectsFragment>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor to create instances of {@code PreflightProjectsFragment}.
 * <li>Injecting fields annotated with {@code @Inject}.
 * </ul>
 */
public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements Provider<PreflightProjectsFragment>, MembersInjector<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter() {
    // Unlike the list adapter, this has a provide key, so the graph can create fragments itself
    // through get().
    super("pridanix.mirum.preflightview.PreflightProjectsFragment", "members/pridanix.mirum.preflightview.PreflightProjectsFragment", NOT_SINGLETON, PreflightProjectsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so moving either class requires changing these
    // strings.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("pridanix.mirum.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }

  /**
   * Returns a fully-injected instance of this {@code @Inject}-annotated class.
   */
  @Override
  public PreflightProjectsFragment get() {
    // The no-argument constructor runs first. The fragment's injected fields stay unset until
    // injectMembers returns.
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code target}
   */
  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    // Assigns the package-visible fields that PreflightRefreshListener reads directly.
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
  }

}
