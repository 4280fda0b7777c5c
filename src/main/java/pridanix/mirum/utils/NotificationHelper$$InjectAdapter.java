package pridanix.mirum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for the pridanix.mirum.utils.NotificationHelper class, which Dagger uses to create
 * instances of NotificationHelper.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    // Singleton binding, matching @Singleton. There are no constructor dependencies, so nothing
    // needs attaching.
    super("pridanix.mirum.utils.NotificationHelper", "members/pridanix.mirum.utils.NotificationHelper", true, NotificationHelper.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<NotificationHelper>}.
   */
  @Override
  public NotificationHelper get() {
    // Reuse of this instance depends on the singleton flag above.
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
