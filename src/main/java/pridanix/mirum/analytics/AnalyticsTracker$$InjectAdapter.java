/*
 * Supplies AnalyticsTracker instances to the Dagger object graph. attach looks up the five
 * dependency bindings by class-name key, getDependencies reports them, and get builds a tracker
 * with the no-argument constructor and fills its fields through injectMembers. attach must run
 * before get or injectMembers, because both dereference the bindings it stores.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.utils.AlertUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // Passes the provider key, the members key, true for singleton scope, and the class as the
    // requiring object.
    super("pridanix.mirum.analytics.AnalyticsTracker", "members/pridanix.mirum.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("pridanix.mirum.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("pridanix.mirum.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pridanix.mirum.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pridanix.mirum.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pridanix.mirum.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are member bindings only, because the constructor takes no arguments and adds
    // nothing to getBindings.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    // Assigns the tracker's fields directly, so those fields must stay visible from this package;
    // each value comes from its binding's get.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
