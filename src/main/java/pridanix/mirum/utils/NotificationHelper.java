/*
 * Looks up the system NotificationManager once from the application context when the injector
 * builds this singleton, keeping it in a private field.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;

import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
  @Inject
  public NotificationHelper()
  {
    _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private NotificationManager _notificationManager;
}
