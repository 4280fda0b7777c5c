/*
 * Dagger binding for ConfigurationService, which is built with its no-arg constructor and then
 * field-injected. attach resolves bindings for the parser, the preferences factory and the HTTP
 * helper by their keys. getDependencies reports all three as members-injection dependencies.
 * injectMembers copies each binding's get() result into the service's fields. get runs
 * injectMembers right after construction, so the fields are set before a caller receives the
 * service; attach must already have run.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    super("pridanix.mirum.configuration.ConfigurationService", "members/pridanix.mirum.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override
  public void attach(Linker linker) {
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("pridanix.mirum.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pridanix.mirum.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // Direct assignment works because this adapter is in the service's package and those fields
    // are not private.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
