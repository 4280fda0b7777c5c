/*
 * Tracks app-level analytics from activity lifecycle signals. When an activity starts or resumes
 * after none were active, it sends an AppStartup action; when the last one pauses or stops, it
 * sends AppSentToBackground. The constructor injects itself from the application graph, builds
 * metrics for the project, and registers two handlers on the lifecycle service's started, resumed,
 * paused and stopped signals. Both handlers share the started-activities list under that list's
 * lock, and activityCreated reports the application launch to the tracker once.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.metrics.AppMetrics;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.ActivityLifecycleService;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppEvents {
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    SettingsService _settingsService;

    private final AppMetrics _appMetrics;
    /**
     * Holds local class names, one entry per start or resume signal and one removed per pause or
     * stop. For example, activity A starting then resuming gives [A, A]; pausing leaves [A], and
     * stopping empties it, which sends AppSentToBackground.
     */
    private final List<String> _startedActivities;
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    private final Signal.Handler<Activity> _activityStartResumeHandler =
            new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    _tracker.onActivityResume(activity);
                    synchronized (_startedActivities) {
                        _startedActivities.add(activity.getLocalClassName());

                        // getAndSet lets only the first start or resume after a reset send
                        // AppStartup.
                        if (_shouldDispatchStartupEvent.getAndSet(false)) {
                            Map<String, Object> stateObject = _appMetrics.getMapForObject();
                            _tracker.trackAction("AppStartup", stateObject);
                        }
                    }
                }
            };
    private final Signal.Handler<Activity> _activityPauseStopHandler =
            new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    _tracker.onActivityPause();
                    synchronized (_startedActivities) {
                        _startedActivities.remove(activity.getLocalClassName());
                        // Reaching zero re-arms the startup flag, so the next start or resume
                        // sends AppStartup again.
                        if (_startedActivities.size() == 0) {
                            _shouldDispatchStartupEvent.set(true);
                            Map<String, Object> stateObject = _appMetrics.getMapForObject();
                            _tracker.trackAction("AppSentToBackground", stateObject);
                        }
                    }
                }
            };

    @Inject
    public AnalyticsAppEvents() {
        // Injection happens inside the constructor, so the application graph must already exist;
        // the services used below come from it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _appMetrics = new AppMetrics(_settingsService.getProjectId());
        _startedActivities = new LinkedList<String>();

        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext) {
        // getAndSet(false) makes only the first call report the launch; later calls do nothing.
        if (_needsContext.getAndSet(false)) {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }
}
