/*
 * Supplies ActivityLifecycleService through constructor injection. attach resolves the
 * MainApplication and SignalFactory bindings, getDependencies lists both as get-time dependencies,
 * and get passes them to the constructor. There is no members-injection step, so no field of the
 * service is filled here.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as singleton. Even so, each call to get constructs a new
    // instance, which registers another callback listener.
    super("pridanix.mirum.utils.ActivityLifecycleService", "members/pridanix.mirum.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>)linker.requestBinding("pridanix.mirum.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("pridanix.mirum.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
