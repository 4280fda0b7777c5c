/*
 * Entry point for app analytics. Each public track or lifecycle method wraps its arguments in an
 * AnalyticsEvent and hands it to sendMessageToLibrary, which creates one AnalyticsEventHandler on
 * first use, adds network and orientation data, and queues the event for that background thread.
 * Privacy is decided here from the caller's choice, the stored preference and the preview setting,
 * then forwarded as a SET_PRIVACY event; the opt-in dialog stores the user's answer and reports it
 * the same way. Callers may pass several metric maps, which combineMetrics merges into one map per
 * event.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.parser.OverlayType;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.AlertUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsTracker {
    @Inject AlertUtils _alertUtils;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;

    /**
     * Last decision made by setPrivacyStatus and reported by isOptedIn; it stays false until that
     * method first runs.
     */
    private boolean _optInStatus = false;
    private boolean _isHandlerInitialized = false;
    /**
     * Guards the one-time creation of _analyticsHandler, so concurrent first calls build a single
     * handler thread.
     */
    private final Object _handlerLock = new Object();
    private AlertDialog _alertDialog;
    private AnalyticsEventHandler _analyticsHandler;

    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        UrlDestination(String destination) {
            this._destination = destination;
        }

        /**
         * Returns the label rather than the constant name, e.g. IN_APP_VIEWER gives "InAppViewer".
         */
        public String toString() {
            return _destination;
        }
    }

    @Inject
    public AnalyticsTracker() {
    }


    public boolean isOptInDialogRequired() {
        // True only when the setting is present and true, the app is not in preview, and no answer
        // is stored. For example, a true setting with a stored false answer returns false, and a
        // missing setting returns false.
        final Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (confStatus != null) {

            if (confStatus && (_settingsService.isPreview() == false)
                && (_preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null)) {

                return true;
            }
        }
        return false;
    }

    public void setPrivacyStatus(Boolean userHasOptedIn) {
        // A null argument falls back to the stored answer and then to the preview default; an
        // explicit value wins and is not stored here, because the dialog buttons do that. For
        // example, null with nothing stored and no preview gives opted in.
        if (userHasOptedIn == null) {
            final Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            if (savedOptInStatus == null) {

                if (_settingsService.isPreview()) {
                    // preview stays opted out until a value is stored in
                    // PreferencesService
                    _optInStatus = false;

                } else {
                    _optInStatus = true;
                }
            } else {
                _optInStatus = savedOptInStatus;
            }
        } else if (userHasOptedIn == true) {
            _optInStatus = true;
        } else {
            _optInStatus = false;
        }

        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        // The decision is sent even when it is unchanged, and the handler then keeps it over the
        // default that APP_LAUNCH would pick.
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    public boolean isOptedIn() {
        return _optInStatus;
    }

    public void showEnableUsageTrackerPrompt(final Activity activity) {
        // The dialog is built once per activity and reused. It is not cancelable, so the user must
        // pick a button.
        if (_alertDialog == null || _alertDialog.getOwnerActivity() != activity) {
            final AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Storing the answer before reporting it means isOptInDialogRequired returns
                    // false from then on.
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                    setPrivacyStatus(true);
                }
            });
            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                    setPrivacyStatus(false);
                }
            });
            builder.setCancelable(false);

            // show creates and displays the dialog; the owner activity is recorded so that a later
            // call from a different activity builds a new dialog.
            _alertDialog = builder.show();
            _alertDialog.setOwnerActivity(activity);
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }

    }


    public static String getTrackingIdentifier() {
        // Falls back to the marketing cloud id when the analytics library has no tracking
        // identifier; the result can still be null.
        String trackingIdentifier = Analytics.getTrackingIdentifier();
        if (trackingIdentifier == null) {
            trackingIdentifier = Visitor.getMarketingCloudId();
        }

        return trackingIdentifier;
    }

    public String getDeviceId() {
        String id;

        // Under preflight the Android ID is used directly; otherwise it is only the last fallback
        // after the tracking identifier.
        if (MainApplication.isPreflight()) {
            id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            id = getTrackingIdentifier();
            if (id == null) {
                id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return id;
    }


    public void setPushIdentifier(String token) {
        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = token;
        sendMessageToLibrary(event);
    }

    public void trackAction(String actionName, Map<String, Object>... metrics) {
        // Metrics are merged into a new map before queuing, so later additions to the caller's own
        // maps do not reach the event.
        final Map<String, Object> combinedMap = combineMetrics(metrics);


        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, combinedMap);

        sendMessageToLibrary(event);
    }


    public void trackState(String stateName, String pageName, Map<String, Object>... metrics) {
        final Map<String, Object> dataToSend = combineMetrics(metrics);
        // Set after merging, so these two keys override any same-named entries in the caller's
        // metrics.
        dataToSend.put("dps.state", stateName);
        dataToSend.put("dps.event", stateName);

        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, dataToSend, pageName);
        sendMessageToLibrary(event);
    }

    public void trackMedia(String eventName, Map<String, Object>... metrics) {
        final Map<String, Object> combinedMap = combineMetrics(metrics);
        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, combinedMap);
        sendMessageToLibrary(event);
    }

    public void trackApplicationLaunched(final Context context) {
        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        sendMessageToLibrary(event);
    }

    public void onActivityResume(final Activity activity) {
        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }

    public void onActivityPause() {
        final AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    public void trackURLClick(String url, UrlDestination destination, Map<String, Object>... metrics) {
        Map<String, Object> combinedMap = combineMetrics(metrics);
        // combineMetrics returns null only when the varargs array itself is null, such as an
        // explicit null argument; a call with no metrics gets an empty map and no dps.rich.type
        // entry.
        if (combinedMap == null) {
            combinedMap = new ConcurrentHashMap<>();
            combinedMap.put("dps.rich.type", OverlayType.APPLICATION);
        }
        combinedMap.put("dps.rich.url", url);
        combinedMap.put("dps.rich.destination", destination);
        // Routed through trackAction, which merges this single map again into a fresh one.
        trackAction("URLClick", combinedMap);
    }


    /**
     * Passes an event to the analytics handler thread, creating the thread on first use.
     */
    private void sendMessageToLibrary(AnalyticsEvent event) {
        synchronized (_handlerLock) {
            if (_isHandlerInitialized == false) {
                _analyticsHandler = new AnalyticsEventHandler();
                _isHandlerInitialized = true;
            }
        }

        // Every event is tagged with connectivity and orientation on the caller's thread, before
        // it is queued.
        event.addNetwork(_networkUtils.isOnline());
        event.addOrientation(_deviceUtils.getCurrentOrientation());
        if (event.eventData != null) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
                    event.type, event.eventName, event.eventData.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName);
        }

        final Message msg = new Message();
        msg.what = 1;
        msg.obj = event;

        // Queues the event for the analytics thread, so this call returns before the library sees
        // it.
        _analyticsHandler.sendMessage(msg);
    }

    public static Map<String, Object> combineMetrics(Map<String, Object>... maps) {
        final ConcurrentHashMap<String, Object> targetMap;

        if (maps != null) {
            targetMap = new ConcurrentHashMap<>();

            // Later maps overwrite earlier keys: {a:1} then {a:2, b:3} gives {a:2, b:3}. A null
            // map in the list, or a null key or value, makes putAll throw, because
            // ConcurrentHashMap rejects nulls.
            for (Map<String, Object> item : maps) {
                targetMap.putAll(item);
            }
        } else {
            targetMap = null;
        }
        return targetMap;
    }

}
