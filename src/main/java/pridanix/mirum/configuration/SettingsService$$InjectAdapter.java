/*
 * Supplies SettingsService instances to the Dagger object graph. attach resolves a Binding for
 * each of the seven constructor dependencies by key, getDependencies reports those bindings so the
 * graph can check and link them, and get builds a new SettingsService from their current values.
 * attach must run before get or getDependencies, because both read the fields that attach fills
 * and those fields are null until then. Whether get's result is shared is decided by the graph,
 * which this binding's constructor marks as singleton.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.utils.BackdoorUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides instances of {@code
 * pridanix.mirum.configuration.SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService> {
  /**
   * Each field holds the linker's binding for one constructor argument, declared in the same order
   * as the constructor's parameters.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The first key names what this binding provides and the second is its members-injection key.
    // true marks the binding as singleton, and the class is recorded as the one that required it.
    super("pridanix.mirum.configuration.SettingsService", "members/pridanix.mirum.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Links the dependencies to the objects that will be supplied to the injection points.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // SettingsService as the requester. This adapter's class loader is used to locate the
    // dependency's own binding.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("pridanix.mirum.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("pridanix.mirum.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("pridanix.mirum.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding to the {@code getBindings} set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because SettingsService receives every dependency through its
    // constructor and has no injected fields.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<SettingsService>}.
   */
  @Override
  public SettingsService get() {
    // The argument order must match the constructor's parameter order. Each get may build a new
    // instance or return a shared one, depending on that binding.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
