/*
 * Builds ViewControllerFactory objects for Dagger 1 and fills their nineteen injected fields. The
 * runtime first calls attach, which asks the Linker for one binding per dependency by its key
 * string and keeps each in a field. getDependencies then reports those same bindings to the graph.
 * Only after that can get or injectMembers run, because both call get on every stored binding. get
 * creates the object through its no-argument constructor and passes it to injectMembers, which
 * writes each field directly.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that provides {@link ViewControllerFactory} instances and injects their members.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  /**
   * Each field holds the binding for one dependency and stays null until attach runs. Each one
   * matches the same-named field of ViewControllerFactory that injectMembers fills from it.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SearchEvents> _searchEvents;
  private Binding<PinManager> _pinManager;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key is used to provide the type, and the second, with the members/ prefix, is the
    // key for member injection alone. The true flag marks the binding as a singleton, matching the
    // @Singleton annotation on ViewControllerFactory, and the class object is recorded as what
    // requires it.
    super("pridanix.mirum.collectionview.controller.ViewControllerFactory", "members/pridanix.mirum.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }
  /**
   * {@inheritDoc}
   *
   * <p>This method is used for injecting dependencies by supporting classes.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) 
  {
    // Every request names ViewControllerFactory as the requiring class and loads the requested
    // type through this adapter's class loader. Each key string must match the fully qualified
    // name of the field's type exactly, or a different binding is requested.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("pridanix.mirum.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("pridanix.mirum.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pridanix.mirum.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("pridanix.mirum.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("pridanix.mirum.analytics.SearchEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager", ViewControllerFactory.class, getClass().getClassLoader());
  }
  /**
   * {@inheritDoc}
   *
   * <p>This method is used for injecting dependencies by supporting classes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
  {
    // All nineteen bindings go into the members set and none into getBindings, because the
    // constructor takes no arguments and every dependency arrives through field injection. A
    // binding left out here would not be reported to the graph as something this adapter depends
    // on.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_pinManager);
  }
  /**
   * {@inheritDoc}
   *
   * <p>This method is used to provide the injectable type.
   */
  @Override
  public ViewControllerFactory get() 
  {
    // Construction and injection are separate steps, so a caller that already has an instance can
    // use injectMembers alone. Here a fresh object goes through the same injection path.
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }
  /**
   * {@inheritDoc}
   *
   * <p>This method is used for injecting dependencies into supporting classes.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) 
  {
    // Assigns straight into the package-private fields, which works because this adapter is in the
    // same package. Each call asks its stored binding for an instance, so attach must run first;
    // otherwise the binding is null and this line throws NullPointerException.
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._operationFactory = _operationFactory.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
    object._searchEvents = _searchEvents.get();
    object._pinManager = _pinManager.get();
  }
}
