/*
 * Dagger adapter that supplies the eight injected fields of SettingsFragment. The Linker calls
 * attach first, which resolves each dependency by its type name. getDependencies then reports
 * those bindings for graph validation. injectMembers pulls an instance from each binding into the
 * matching field, and get does the same on a newly constructed fragment. The binding fields are
 * set only in attach, so attach must run before any of the other methods.
 */
package pridanix.mirum.library.settings;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.push.PushService;
import pridanix.mirum.utils.AlertUtils;
import pridanix.mirum.utils.BackdoorUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A injection adapter for {@link SettingsFragment}.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  /**
   * Each field holds the resolved binding for one injected field of the fragment, and stays null
   * until attach runs.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PushService> _pushService;
  private Binding<AlertUtils> _alertUtils;

  public SettingsFragment$$InjectAdapter() {
    // The first key lets the adapter provide new instances and the second lets it inject existing
    // ones. The false flag marks it as not a singleton, so each get call builds a new fragment.
    super("pridanix.mirum.library.settings.SettingsFragment", "members/pridanix.mirum.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the dependency. The fragment class is passed as
    // the requester, and the adapter's own class loader is used to find the binding.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pridanix.mirum.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pridanix.mirum.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("pridanix.mirum.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("pridanix.mirum.push.PushService", SettingsFragment.class, getClass().getClassLoader());
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("pridanix.mirum.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into injectMembersBindings and none into getBindings, because the fragment is
    // built with its no-argument constructor and needs only field injection.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public SettingsFragment get() {
    // Builds the fragment with its no-argument constructor, then fills its fields through
    // injectMembers.
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    // Each get call asks its binding for an instance; whether that instance is shared or new
    // depends on the binding's own scope.
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._deviceUtils = _deviceUtils.get();
    object._pushService = _pushService.get();
    object._alertUtils = _alertUtils.get();
  }
}
