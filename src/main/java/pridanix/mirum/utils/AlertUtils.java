/*
 * Creates alert dialog builders tied to the activity that the application reports as current, and
 * logs an error instead when there is none.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Centralized class for creating alerts
 */
@Singleton
public class AlertUtils {

  @Inject
  public AlertUtils() {
  }

  @Inject
  PreferencesService _preferencesService;

  @Inject
  NetworkUtils _networkUtils;

  @Inject
  ThreadUtils _threadUtils;

  /**
   * Returns null when no activity is current, so callers must check the result before calling any
   * builder method.
   */
  public AlertDialog.Builder createAlertBuilder() {
    AlertDialog.Builder builder = null;
    Activity currentActivity = MainApplication.getCurrentActivity();

    if (currentActivity != null) {
      builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY,"Cannot create dialog because the currentActivity is null");
    }

    return builder;
  }
}
