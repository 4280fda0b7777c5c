/*
 * Provides Dagger with a field injector for OpenLinkActionTask. attach asks the linker for the
 * FileUtils, ThreadUtils and SharedResourceUtils bindings, getDependencies reports all three as
 * members-injection dependencies, and injectMembers copies each binding's instance into the task's
 * package-visible fields. attach has to run before injectMembers, because the binding fields stay
 * null until then.
 */
package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.SharedResourceUtils;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // No provide key is given, only a "members/" key, so this binding fills fields of a task that
    // was built elsewhere; NOT_SINGLETON keeps no shared instance.
    super(null, "members/pridanix.mirum.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The task's class is passed as the requester, and the adapter's own class loader is used to
    // resolve the key.
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("pridanix.mirum.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("pridanix.mirum.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
