package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SearchEvents>} used to inject instances of {@link pridanix.mirum.analytics.SearchEvents}.
 * Injected fields will be assigned the latest instance of {@link pridanix.mirum.analytics.SearchEvents}.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents> implements MembersInjector<SearchEvents>, Provider<SearchEvents> {
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public SearchEvents$$InjectAdapter() {
    // The provider key and members key are both set, and the singleton flag is true, matching
    // @Singleton on SearchEvents.
    super("pridanix.mirum.analytics.SearchEvents", "members/pridanix.mirum.analytics.SearchEvents", true, SearchEvents.class);
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pridanix.mirum.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both injected fields are member dependencies. getBindings stays empty because the
    // constructor takes no parameters.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @Override
  public SearchEvents get() {
    // The constructor takes no arguments, so _tracker and _referralMetrics stay null until
    // injectMembers runs right after.
    SearchEvents result = new SearchEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @Override
  public void injectMembers(SearchEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
