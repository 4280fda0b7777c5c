/*
 * Lets the linker supply the singleton ExternalIntentHandler. get constructs the handler and then
 * sets its analytics tracker field through injectMembers, using the binding that attach resolved
 * by key. The tracker is reported as a members-injection dependency because it is a field, not a
 * constructor argument.
 */
package pridanix.mirum.utils;

import pridanix.mirum.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton pridanix.mirum.utils.ExternalIntentHandler}
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;

  public ExternalIntentHandler$$InjectAdapter() {
    super("pridanix.mirum.utils.ExternalIntentHandler", "members/pridanix.mirum.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pridanix.mirum.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    // Assigns the tracker after construction, so the field holds the linked binding's value by the
    // time get returns the handler.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
  }
}
