/*
 * Supplies WebViewAuthenticationFragment instances to Dagger's runtime graph and fills their six
 * injected fields. The linker calls attach first, which resolves one binding per dependency by its
 * fully qualified type key. getDependencies then reports those bindings so the graph can link
 * them. get builds a new fragment and passes it to injectMembers, which copies one value from each
 * binding into the matching package-private field.
 */
package pridanix.mirum.auth;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's instructions.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {
    /**
     * Each binding stays null until attach runs, so get and injectMembers can work only after
     * linking.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;

    public WebViewAuthenticationFragment$$InjectAdapter() {
        // The plain key serves get and the members/ key serves injectMembers; false marks the
        // binding as non-singleton, so every get call constructs a new fragment.
        super("pridanix.mirum.auth.WebViewAuthenticationFragment", "members/pridanix.mirum.auth.WebViewAuthenticationFragment", false,
                WebViewAuthenticationFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request records the fragment class as the requester and passes this adapter's class
        // loader.
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pridanix.mirum.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members set and none into the get set, because the fragment is built
        // with its no-argument constructor and only its fields are injected.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public WebViewAuthenticationFragment get() {
        WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WebViewAuthenticationFragment object) {
        // Each call asks every binding for a value, so the fragment gets whatever scope those
        // bindings provide.
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._webViewUtils = _webViewUtils.get();
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
    }
}
