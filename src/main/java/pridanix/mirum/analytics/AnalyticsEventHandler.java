/*
 * Runs analytics work on its own background thread: AnalyticsEventHandler is a HandlerThread that
 * starts itself and owns a Handler bound to its looper, and sendMessage queues each Message there.
 * AnalyticsHandler checks the message code, unwraps the AnalyticsEvent and switches on its type to
 * call the Adobe Mobile Config, Analytics or Media APIs. The three flags are touched only from the
 * handler's methods, so they are read and written on this one thread in queue order. A SET_PRIVACY
 * event fixes the enabled flag, and an APP_LAUNCH event picks a default only when no privacy event
 * has been processed yet. Action, state and media calls do nothing while the flag is false.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.metrics.AppMetrics;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

public class AnalyticsEventHandler extends HandlerThread {

	/**
	 * Gates action, state and media tracking; it starts false, so events processed before
	 * APP_LAUNCH or SET_PRIVACY are not sent.
	 */
	private boolean _isAnalyticsEnabled = false;
	/**
	 * Set once a SET_PRIVACY event is processed; after that, initAnalytics leaves both the enabled
	 * flag and the library privacy status as that event set them.
	 */
	private boolean _isPrivacyStatusUpdated = false;
	private boolean _isDebugLogging = false;
	private final Handler _handler;

	public AnalyticsEventHandler() {
		super("AnalyticsEventHandler");
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive and otherwise waits until the looper exists.
		start();

		_handler = new AnalyticsHandler(getLooper());
	}

	public void sendMessage(Message message) {
		_handler.sendMessage(message);
	}

	private class AnalyticsHandler extends Handler {

		public AnalyticsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only code 1 is accepted, the value AnalyticsTracker.sendMessageToLibrary sets; any
			// other code throws on this thread.
			if (msg.what != 1) {
				throw new IllegalArgumentException("Message is not sent for Analytics ");
			}

			// When MainApplication.isPreflight() is true, every event is dropped after the code
			// check, including launch and privacy events.
			if (MainApplication.isPreflight()) {
				return;
			}

			final AnalyticsEvent event = (AnalyticsEvent) msg.obj;

			final AnalyticsEvent.EventType eventType = event.getEventType();

			switch (eventType) {
				case ACTION:
					trackAction(event);
					break;
				case STATE:
					trackState(event);
					break;
				case APP_LAUNCH:
					initAnalytics(event);
					break;
				case APP_RESUME:
					trackResumeLifecycle(event);
					break;
				case APP_PAUSE:
					trackPauseLifecycle();
					break;
				case MEDIA:
					trackMedia(event);
					break;
				case SET_PRIVACY:
					updatePrivacySettings(event);
					break;
				case SET_PUSH_IDENTIFIER:
					setPushIdentifier(event);
					break;
				default:
					throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
			}
		}

		private boolean isStartupEvent(String eventName) {
			// Exact, case-sensitive match on the two startup action names; a null name throws
			// NullPointerException.
			return eventName.compareTo("AppStartup") == 0 || eventName.compareTo("AppInstall") == 0;

		}

		private void initAnalytics(AnalyticsEvent event) {
			final Context context = event.getContextForAnalytics();

			Config.setContext(context);
			Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
			if (_isPrivacyStatusUpdated == false) {
				_isAnalyticsEnabled = true;
			}
			// Example: on a first launch with no privacy event yet and a stored status other than
			// opt-out, tracking is enabled and the status becomes unknown; a stored opt-out turns
			// tracking back off.
			if (_isPrivacyStatusUpdated == false) {
				if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
					Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
				}
				else {
					_isAnalyticsEnabled = false;
				}
			}
			Config.setDebugLogging(_isDebugLogging);

		}

		//Push Notification
		private void setPushIdentifier(AnalyticsEvent event) {
			Config.setPushIdentifier(event.pushIdentifier);
		}

		private void trackState(AnalyticsEvent event) {
			if (_isAnalyticsEnabled) {
				Analytics.trackState(event.getPageName(), event.getEventData());
			}
		}

		private void trackAction(AnalyticsEvent event) {
			if (_isAnalyticsEnabled) {
				final String eventName = event.getEventName();
				final Map<String, Object> eventData = event.getEventData();

				if (isStartupEvent(eventName)) {
					// Startup actions get the tracking identifier added into the event's own map,
					// plus the user identifier when one is set, before the action is sent.
					eventData.put(AppMetrics.APP_PREFIX + "visitorId", AnalyticsTracker.getTrackingIdentifier());
					//Add UserIdentifier for startup events (if present).
					String userID = Config.getUserIdentifier();
					if (userID != null) {
						eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
					}
					DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
				}

				Analytics.trackAction(eventName, eventData);
			}
		}

		private void trackResumeLifecycle(AnalyticsEvent event) {
			final Activity activity = event.getActivityForAnalytics();

			Config.collectLifecycleData(activity);
		}

		private void trackPauseLifecycle() {
			Config.pauseCollectingLifecycleData();
		}

		private void trackMedia(AnalyticsEvent event) {
			if (_isAnalyticsEnabled) {
				final String eventName = event.getEventName();
				final Map<String, Object> eventData = event.getEventData();
				final String videoName = (String) eventData.get("videoName");
				final MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
				final double progress = (Double) eventData.get("progress");

				// Start opens a session and plays from the given progress; pause stops and resume
				// plays at that offset; stop also closes the session; any other name is ignored.
				if ("VideoStart".equals(eventName)) {

					Media.open(mediaSettings, null);
					Media.play(videoName, progress);

				} else if ("VideoPause".equals(eventName)) {
					Media.stop(videoName, progress);
				} else if ("VideoResume".equals(eventName)) {
					Media.play(videoName, progress);
				} else if ("VideoStop".equals(eventName)) {
					Media.stop(videoName, progress);
					Media.close(videoName);
				}
			}
		}

		private void updatePrivacySettings(AnalyticsEvent event) {

			final Boolean optInStatus = event.getEventConfigValue();
			if (optInStatus) {
				Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
				_isAnalyticsEnabled = true;
			}
			else {
				Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
				_isAnalyticsEnabled = false;
			}
			// Recorded last, so any later APP_LAUNCH keeps this decision instead of choosing its
			// own default.
			_isPrivacyStatusUpdated = true;
		}
	}
}
