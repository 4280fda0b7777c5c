/*
 * Provides BackgroundExecutor to Dagger by calling its constructor in get().
 */
package pridanix.mirum.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton annotation on
    // BackgroundExecutor, so injection points share one instance and its thread pool.
    super("pridanix.mirum.utils.concurrent.BackgroundExecutor", "members/pridanix.mirum.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }



  @Override
  public BackgroundExecutor get() {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }

}
