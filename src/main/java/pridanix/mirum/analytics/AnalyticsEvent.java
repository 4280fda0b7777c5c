/*
 * Mutable holder for one analytics event. It stores a type, name, optional page name and data map,
 * plus fields for a config value, push identifier, activity and context. Constructors set the type
 * and optionally the name, data and page name, and the public fields can also be set directly.
 * addNetwork and addOrientation add entries to the data map only when a map is present.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.model.enums.Orientation;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Represents the event to be tracked by an analytics tracker.
 */
public class AnalyticsEvent {
    /**
     * The type of the event.
     */
    enum EventType {
        SETUP, ACTION, STATE, APP_LAUNCH, APP_RESUME, APP_PAUSE, MEDIA, SET_PRIVACY, SET_PUSH_IDENTIFIER
    }

    public Activity activity;
    public Context context;

    public Map<String, Object> eventData;
    public EventType type;
    public String eventName;
    public String pageName;
    public boolean configValue;
    public String pushIdentifier;

    /**
     * Constructor
     * 
     * @param type
     *        the EventType of the event to be tracked
     * @param eventName
     *        the name of the event
     * @param eventData
     *        properties of the event
     */
    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData)  {
        // Delegates to the type-only constructor, then fills in the name and data; pageName stays
        // null.
        this(type);

        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData,
                          String pageName
                         ) {
        this(type);

        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    public void addNetwork(boolean isOnline) {
        if (this.eventData != null) {
            // Writes Online or Offline under dps.app.network; an unmodifiable map passed in would
            // throw on put.
            this.eventData.put("dps.app.network", (isOnline) ? "Online" : "Offline");
        }
    }

    public void addOrientation(Orientation orientation) {
        if (this.eventData != null) {
            // orientation must be non-null whenever a data map exists, since toString is called on
            // it.
            this.eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    public EventType getEventType() {
        return this.type;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getPageName() {
        // Falls back to the event name when no page name was set; an event built with the
        // three-argument constructor reports its name as its page name.
        return this.pageName != null ? this.pageName : this.eventName;
    }

    public Map<String, Object> getEventData() {
        return this.eventData;
    }

    public boolean getEventConfigValue() {
        return configValue;
    }

    public Context getContextForAnalytics() {
        return context;
    }

    public Activity getActivityForAnalytics() {
        return activity;
    }
}
