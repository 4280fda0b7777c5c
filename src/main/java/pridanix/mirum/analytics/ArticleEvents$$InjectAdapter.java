/*
 * Dagger binding that builds ArticleEvents and fills its five injected fields. attach must run
 * first: it asks the Linker for one binding per dependency, keyed by fully qualified type name,
 * and stores them in the fields here. get then calls the no-argument constructor and hands the
 * object to injectMembers, which copies each binding's value into the matching package-private
 * field of ArticleEvents. getDependencies reports the same five bindings to the graph so that
 * cycles and missing bindings can be found.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleEvents>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of ArticleEvents.<li>
 * </ul>
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents>
      implements Provider<ArticleEvents>, MembersInjector<ArticleEvents> {
    private Binding<AnalyticsTracker> _tracker;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<SearchEvents> _searchEvents;
    private Binding<SettingsService> _settingsService;

    public ArticleEvents$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching @Singleton on
        // ArticleEvents; the members key lets Dagger inject an instance it did not construct.
        super("pridanix.mirum.analytics.ArticleEvents", "members/pridanix.mirum.analytics.ArticleEvents", true, ArticleEvents.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each key must equal the provide key of a registered binding. The casts are unchecked, so
        // a key bound to another type fails only later, when injectMembers assigns the value.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pridanix.mirum.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("pridanix.mirum.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into injectMembersBindings and none into getBindings, since the constructor
        // takes no arguments and only field injection depends on them.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public ArticleEvents get() {
        ArticleEvents result = new ArticleEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ArticleEvents object) {
        // Calling this before attach throws NullPointerException because the binding fields are
        // still null.
        object._tracker = _tracker.get();
        object._collectionEvents = _collectionEvents.get();
        object._referralMetrics = _referralMetrics.get();
        object._searchEvents = _searchEvents.get();
        object._settingsService = _settingsService.get();
    }
}
