package pridanix.mirum.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayTracker>} used to inject members on instances of {@link OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // There is no provider key and no singleton flag. This binding only fills members, because
    // OverlayTracker is built with its own constructor arguments and injects itself.
    super(null, "members/pridanix.mirum.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The tracker is a field dependency, not a constructor one, so it goes in the members set
    // only.
    injectMembersBindings.add(_tracker);
  }

  /**
   * Used internally in the Dependency Injection container.
   */
  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }
}
