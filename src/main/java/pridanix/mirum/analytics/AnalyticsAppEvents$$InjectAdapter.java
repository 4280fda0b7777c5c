/*
 * Dagger binding for AnalyticsAppEvents that fills its three injected fields without reflection.
 * attach asks the linker for bindings of ActivityLifecycleService, AnalyticsTracker and
 * SettingsService. getDependencies reports those bindings as member-injection dependencies. get
 * constructs an instance, and injectMembers copies each bound value into the instance's
 * package-visible fields. attach must run before get or injectMembers, because the binding fields
 * start out null.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsAppEvents>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields without reflection.
 * </ul>
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents>
        implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {

    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<AnalyticsTracker> _tracker;
    private Binding<SettingsService> _settingsService;

    public AnalyticsAppEvents$$InjectAdapter() {
        // Passes the provide key, the members key, true to mark the binding as a singleton, and
        // the class that requires it.
        super("pridanix.mirum.analytics.AnalyticsAppEvents", "members/pridanix.mirum.analytics.AnalyticsAppEvents",
        true, AnalyticsAppEvents.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names the dependency by its fully qualified class name and records
        // AnalyticsAppEvents as the class requiring it.
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pridanix.mirum.utils.ActivityLifecycleService",
                AnalyticsAppEvents.class, getClass().getClassLoader());

        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker",
                AnalyticsAppEvents.class, getClass().getClassLoader());

        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService",
                AnalyticsAppEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings are listed as member-injection dependencies, none as constructor
        // dependencies, because the fields are filled after construction.
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public AnalyticsAppEvents get() {
        // The AnalyticsAppEvents constructor already injects itself from the application graph, so
        // injectMembers here assigns the same fields a second time.
        AnalyticsAppEvents result = new AnalyticsAppEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppEvents object) {
        object._activityLifecycleService = _activityLifecycleService.get();
        object._tracker = _tracker.get();
        object._settingsService = _settingsService.get();
    }

}
