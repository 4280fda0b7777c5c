/*
 * Dagger binding that creates BannerEvents and injects its three fields: tracker, collection
 * events and referral metrics. attach resolves each dependency through the Linker and has to run
 * before get or injectMembers. get calls the no-argument constructor, which also builds a
 * BannerMetrics instance, then fills the fields. getDependencies lists the three bindings for
 * graph validation.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BannerEvents>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of BannerEvents.<li>
 * </ul>
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents>
      implements Provider<BannerEvents>, MembersInjector<BannerEvents> {
    private Binding<AnalyticsTracker> _tracker;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ReferralMetrics> _referralMetrics;

    public BannerEvents$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching @Singleton on
        // BannerEvents.
        super("pridanix.mirum.analytics.BannerEvents", "members/pridanix.mirum.analytics.BannerEvents", true, BannerEvents.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names that must match registered bindings; the unchecked
        // casts surface a wrong type only at assignment.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pridanix.mirum.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only field injection needs these, so getBindings is left untouched.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public BannerEvents get() {
        BannerEvents result = new BannerEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BannerEvents object) {
        // Requires attach to have run; otherwise the binding fields are null and this throws
        // NullPointerException.
        object._tracker = _tracker.get();
        object._collectionEvents = _collectionEvents.get();
        object._referralMetrics = _referralMetrics.get();
    }
}
