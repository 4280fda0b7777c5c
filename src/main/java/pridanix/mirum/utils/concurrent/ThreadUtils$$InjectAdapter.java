/*
 * Provides ThreadUtils to Dagger as a singleton binding, creating the instance in get() with its
 * no-argument constructor.
 */
package pridanix.mirum.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("pridanix.mirum.utils.concurrent.ThreadUtils", "members/pridanix.mirum.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }



  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }

}
