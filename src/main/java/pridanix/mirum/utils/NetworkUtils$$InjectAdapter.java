package pridanix.mirum.utils;

import pridanix.mirum.signal.SignalFactory;

import android.app.Application;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the pridanix.mirum.utils.NetworkUtils class, which Dagger uses to create
 * instances of NetworkUtils.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The third argument true makes this a singleton binding, matching @Singleton on NetworkUtils.
    super("pridanix.mirum.utils.NetworkUtils", "members/pridanix.mirum.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/provider together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified type names and must match the keys the providing bindings
    // register.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve binding-time dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<NetworkUtils>}.
   */
  @Override
  public NetworkUtils get() {
    // Constructing registers lifecycle callbacks on the application, so reuse depends on the
    // singleton flag above.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
