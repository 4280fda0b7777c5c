/*
 * Turns the application's activity lifecycle callbacks into signals that other code can listen to.
 * The constructor registers a listener with the application and creates one signal per callback.
 * Each callback then dispatches the activity, or the activity paired with its bundle, on the
 * matching signal. Only the started, resumed, paused and stopped signals are exposed through
 * getters.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {

  @Inject
  public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
    // Registration happens once per instance and is never removed here, so each constructed
    // service keeps receiving callbacks.
    app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
    _activityCreatedSignal = signalFactory.createSignal();
    _activityStartedSignal = signalFactory.createSignal();
    _activityResumedSignal = signalFactory.createSignal();
    _activityPostResumedSignal = signalFactory.createSignal();
    _activityPausedSignal = signalFactory.createSignal();
    _activityStoppedSignal = signalFactory.createSignal();
    _activitySaveInstanceStateSignal = signalFactory.createSignal();
    _activityDestroyedSignal = signalFactory.createSignal();
  }

  public Signal<Activity> getActivityStartedSignal() {
    return _activityStartedSignal;
  }

  public Signal<Activity> getActivityResumedSignal() {
    return _activityResumedSignal;
  }

  public Signal<Activity> getActivityPausedSignal() {
    return _activityPausedSignal;
  }

  public Signal<Activity> getActivityStoppedSignal() {
    return _activityStoppedSignal;
  }

  /**
   * The created and save-instance-state signals carry an ActivityBundle, so their listeners get
   * the Bundle along with the activity.
   */
  private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
  private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
  private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
  private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
  private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
  private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
  private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
  private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

  private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
    }

    @Override
    public void onActivityStarted(Activity activity) {
      _activityStartedSignal.dispatch(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // The post-resumed signal is dispatched after this resumed dispatch call returns, within the
      // same callback.
      _activityResumedSignal.dispatch(activity);

      // Dispatch the post-resume signal right after the resume signal.
      _activityPostResumedSignal.dispatch(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      _activityPausedSignal.dispatch(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
      _activityStoppedSignal.dispatch(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      // outState is the bundle the platform is about to save, so listeners can write state into it
      // here.
      _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      _activityDestroyedSignal.dispatch(activity);
    }
  }

  /**
   * Pairs an activity with the bundle from a created or save-instance-state callback. On a first
   * creation with no saved state, the bundle is null.
   */
  public static class ActivityBundle {
    public ActivityBundle(Activity activity, Bundle bundle) {
      this.activity = activity;
      this.bundle = bundle;
    }

    public final Activity activity;
    public final Bundle bundle;
  }

}
