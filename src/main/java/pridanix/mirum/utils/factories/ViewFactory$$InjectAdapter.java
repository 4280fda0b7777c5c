/*
 * Dagger binding that builds ViewFactory and fills its nine injected fields. The linker first
 * calls attach, which requests a binding for each service by its class name. getDependencies then
 * reports those bindings so the graph can resolve them. Finally get or injectMembers copies one
 * instance from each binding into the matching ViewFactory field. Calls must come in that order,
 * since the binding fields stay null until attach has run.
 */
package pridanix.mirum.utils.factories;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.purchasing.PurchasingService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code pridanix.mirum.utils.factories.ViewFactory} with injectable fields.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
        implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
  /**
   * One binding per injected ViewFactory field; attach sets each one and injectMembers reads it.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PinManager> _pinManager;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PurchasingService> _purchasingService;
  private Binding<DeviceUtils> _deviceUtils;

  /**
   * The two keys name ViewFactory for provision and for members injection, and true marks the
   * binding as a singleton, matching the Singleton annotation on the class.
   */
  public ViewFactory$$InjectAdapter() {
    super("pridanix.mirum.utils.factories.ViewFactory",
        "members/pridanix.mirum.utils.factories.ViewFactory", true,
        ViewFactory.class);
  }

  /**
   * Each request names ViewFactory as the requiring class, so an unresolved service is reported
   * against it, and passes this class's loader to load the key's type.
   */
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService",
        ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel",
        ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils",
        ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor",
        ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService",
        ViewFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager",
        ViewFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents",
        ViewFactory.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("pridanix.mirum.purchasing.PurchasingService",
        ViewFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils",
        ViewFactory.class, getClass().getClassLoader());
  }

  /**
   * All nine go into the members set and none into the get set, because the constructor takes no
   * arguments and every dependency arrives through a field.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * Construction and field injection happen together, so a ViewFactory from this provider never
   * reaches a caller with its service fields unset.
   */
  @Override public ViewFactory get() {
    ViewFactory result = new ViewFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Works only after attach; before it, each binding field is null and the first line throws
   * NullPointerException.
   */
  @Override public void injectMembers(ViewFactory object) {
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._pinManager = _pinManager.get();
    object._collectionEvents = _collectionEvents.get();
    object._purchasingService = _purchasingService.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
