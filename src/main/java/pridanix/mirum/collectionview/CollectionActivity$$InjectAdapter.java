/*
 * Connects CollectionActivity to the Dagger 1 object graph. attach asks the Linker for one binding
 * per injected field of the activity, plus a members-only binding for the DpsActivity base class.
 * getDependencies reports all of them as members-injection dependencies. injectMembers copies each
 * binding's value into the matching activity field and then hands the object to the base-class
 * binding. get builds a new activity with its no-argument constructor and injects it. attach must
 * run before get or injectMembers, because every binding field stays null until then.
 */
package pridanix.mirum.collectionview;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.controller.CollectionViewUtils;
import pridanix.mirum.collectionview.controller.ViewControllerFactory;
import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.collectionview.gesture.DpsGestureListener;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.preflightview.PreflightModel;
import pridanix.mirum.push.PushService;
import pridanix.mirum.socialshare.SocialShareService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DpsActivity;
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
 * Dagger binding that provides CollectionActivity instances and injects their members.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
    /**
     * Each binding field is filled once by attach and read on every injectMembers call; until
     * attach has run, the field is null and injectMembers would fail on it.
     */
    private Binding<SocialShareService> _socialShareService;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<DpsGestureListener> _gestureListener;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreflightModel> _preflightModel;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PushService> _pushService;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    /**
     * Members-only binding for DpsActivity: it injects the inherited fields and never provides an
     * instance of its own.
     */
    private Binding<DpsActivity> supertype;

    public CollectionActivity$$InjectAdapter() {
        // The first key is the provide key that get answers to, and the second is the members key
        // used for injection only. false marks the binding as not a singleton, so each get call
        // builds a fresh activity. CollectionActivity.class is recorded as the requiring class.
        super("pridanix.mirum.collectionview.CollectionActivity", "members/pridanix.mirum.collectionview.CollectionActivity", false, CollectionActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Every request is keyed by the fully qualified type name, names CollectionActivity as the
        // requester in error reports and resolves classes through this adapter's class loader.
        _socialShareService = (Binding<SocialShareService>) linker.requestBinding(
                "pridanix.mirum.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
                "pridanix.mirum.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
                "pridanix.mirum.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
                "pridanix.mirum.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "pridanix.mirum.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding(
                "pridanix.mirum.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
        _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding(
                "pridanix.mirum.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
                "pridanix.mirum.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "pridanix.mirum.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "pridanix.mirum.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "pridanix.mirum.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding(
                "pridanix.mirum.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding(
                "pridanix.mirum.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "pridanix.mirum.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding(
                "pridanix.mirum.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding(
                "pridanix.mirum.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
                "pridanix.mirum.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "pridanix.mirum.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding(
                "pridanix.mirum.push.PushService", CollectionActivity.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding(
                "pridanix.mirum.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding(
                "pridanix.mirum.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
        // The members/ prefix asks for the base class's field injector rather than a provider of
        // DpsActivity instances, and mustHaveInjections false accepts a base class that has no
        // injected fields.
        supertype = (Binding<DpsActivity>) linker.requestBinding(
                "members/pridanix.mirum.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * Add the transitive dependencies to the required set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All twenty-two bindings go into injectMembersBindings and none into getBindings, since
        // the activity is built with a no-argument constructor and receives every dependency
        // through fields.
        injectMembersBindings.add(_socialShareService);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(supertype);
    }

    /**
     * Provider entry point. Because the binding is not a singleton, two calls yield two distinct
     * activities, each injected separately.
     */
    @Override
    public CollectionActivity get() {
        // Construction and injection are two steps: the instance is built first, and its fields
        // are assigned by injectMembers before it is returned.
        CollectionActivity result = new CollectionActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Also usable on an activity created elsewhere; each call overwrites every injected field with
     * values freshly obtained from the bindings.
     */
    @Override
    public void injectMembers(CollectionActivity object) {
        // Fields are assigned directly, so the activity's injected fields must stay non-private.
        // Each get returns whatever the linked binding provides at that moment, a new object or a
        // shared one depending on how that type is bound.
        object._socialShareService = _socialShareService.get();
        object._controllerFactory = _controllerFactory.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._executor = _executor.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        object._viewFactory = _viewFactory.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._referralMetrics = _referralMetrics.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
        object._preflightModel = _preflightModel.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._networkUtils = _networkUtils.get();
        object._pushService = _pushService.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        // DpsActivity's own fields are filled after all of this class's fields, by the supertype
        // binding obtained in attach.
        supertype.injectMembers(object);
    }

}
