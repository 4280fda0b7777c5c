/*
 * Provides NetworkExecutor to Dagger, and get() runs the constructor that turns on the core-thread
 * timeout.
 */
package pridanix.mirum.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
  public NetworkExecutor$$InjectAdapter() {
    // true requests a singleton binding, so all injection points share one five-thread pool.
    super("pridanix.mirum.utils.concurrent.NetworkExecutor", "members/pridanix.mirum.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }



  @Override
  public NetworkExecutor get() {
    NetworkExecutor result = new NetworkExecutor();
    return result;
  }

}
