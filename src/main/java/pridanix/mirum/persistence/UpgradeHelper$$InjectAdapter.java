/*
 * Creates and fills UpgradeHelper instances for the Dagger graph; it has six injected dependencies
 * and no constructor arguments. attach() must run before get() or injectMembers(): it asks the
 * linker for bindings of SharedPreferencesFactory, EntitlementService, FileUtils,
 * BackgroundExecutor, StorageUtils and SettingsService. getDependencies() reports all six as
 * member-injection needs. get() builds the object with its no-arg constructor, and then
 * injectMembers() copies each binding's value into the matching field.
 */
package pridanix.mirum.persistence;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.SharedPreferencesFactory;
import pridanix.mirum.utils.StorageUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements Provider<UpgradeHelper>, MembersInjector<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;

  public UpgradeHelper$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps one UpgradeHelper;
    // UpgradeHelper.class is recorded as the class that requires these bindings.
    super("pridanix.mirum.persistence.UpgradeHelper", "members/pridanix.mirum.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("pridanix.mirum.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("pridanix.mirum.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>)linker.requestBinding("pridanix.mirum.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pridanix.mirum.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
  }
  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(UpgradeHelper object) {
    // Each get() on a binding resolves through the graph, so singleton dependencies come back as
    // shared instances and others as new ones.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
  }
}
