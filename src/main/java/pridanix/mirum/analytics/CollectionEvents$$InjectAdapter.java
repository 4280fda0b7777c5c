/*
 * Dagger binding that creates CollectionEvents and injects its tracker, referral metrics and
 * search events fields. attach must run first to resolve the three dependencies through the
 * Linker. get then constructs the object, whose constructor builds its own CollectionMetrics, and
 * fills the fields through injectMembers. getDependencies reports the three bindings for cycle and
 * completeness checks.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionEvents>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of CollectionEvents.<li>
 * </ul>
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents>
      implements Provider<CollectionEvents>, MembersInjector<CollectionEvents> {
    private Binding<AnalyticsTracker> _tracker;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<SearchEvents> _searchEvents;

    public CollectionEvents$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching @Singleton on
        // CollectionEvents.
        super("pridanix.mirum.analytics.CollectionEvents", "members/pridanix.mirum.analytics.CollectionEvents", true, CollectionEvents.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Keys must match the provide keys of registered bindings; the casts are unchecked.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pridanix.mirum.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("pridanix.mirum.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to getBindings because the constructor takes no injected arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
    }

    @Override
    public CollectionEvents get() {
        CollectionEvents result = new CollectionEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionEvents object) {
        // Calling this before attach throws NullPointerException since the binding fields are
        // still null.
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
        object._searchEvents = _searchEvents.get();
    }
}
