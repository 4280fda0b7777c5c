package pridanix.mirum.placeholder;

import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding Binding} for
 * {@link TestDpsDownloadTaskFragment}.
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // Provide key, members key, not a singleton, and the class that requires the binding.
    super("pridanix.mirum.placeholder.TestDpsDownloadTaskFragment", "members/pridanix.mirum.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys must equal the fully qualified names of the field types, or linking finds no binding;
    // the fragment's class loader is used to load them.
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>)linker.requestBinding("pridanix.mirum.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependencies of a given injection point.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field injections, so they go in the members set; the no-argument constructor leaves
    // getBindings empty.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  /**
   * Creates a new instance and injects its dependencies.
   */
  @Override
  public TestDpsDownloadTaskFragment get() {
    // Every call returns a new, fully injected instance.
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given
   * instance, satisfying its' dependencies.
   */
  @Override
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    // Needs attach to have run first; otherwise the bindings are null and this throws.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }

}
