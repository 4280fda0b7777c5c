/*
 * Lets the Dagger object graph build and inject the singleton PushService. attach resolves
 * bindings for SettingsService, AnalyticsTracker, PreferencesService and NetworkUtils, and
 * getDependencies reports all four for linking. injectMembers copies the resolved instances into
 * the service's package-visible fields.
 */
package pridanix.mirum.push;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PushService$$InjectAdapter extends Binding<PushService> implements MembersInjector<PushService>,
        Provider<PushService> {
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PreferencesService> _preferencesService;
    private Binding<SettingsService> _settingsService;

    public PushService$$InjectAdapter() {
        // true marks the binding as a singleton, matching @Singleton on PushService. The graph
        // therefore keeps one instance, shared by the listener and registration services.
        super("pridanix.mirum.push.PushService", "members/pridanix.mirum.push.PushService", true, PushService.class);
    }

    @Override
    public void attach(Linker linker) {
        // attach must run before getDependencies or injectMembers, because the binding fields stay
        // null until the linker fills them here.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService",
                PushService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker",
                PushService.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService",
                PushService.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils",
                PushService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public PushService get() {
        // The constructor itself injects through the application graph and reads _settingsService,
        // so these fields are already set before injectMembers assigns them again.
        PushService result = new PushService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PushService object) {
        // These names must match the @Inject fields in PushService, since each line assigns one of
        // them directly.
        object._settingsService = _settingsService.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
    }
}
