/*
 * Holds one subclass's analytics values in a concurrent map, with each key built as the subclass
 * prefix plus a short field name. Subclasses fill it through setData, and callers read it back
 * through getData or the whole map.
 */
package pridanix.mirum.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {
    protected Map<String, Object> _metrics = new ConcurrentHashMap<>();

    public Object getData(String key) {
        return _metrics.get(getPrefix() + key);
    }

    public void setData(String key, Object value) {
        // Null and whitespace-only strings remove the key instead of being stored, so absent data
        // never shows up as an empty entry.
        if ((value == null) || (value instanceof String && ((String) value).trim().isEmpty())) {
            _metrics.remove(getPrefix() + key);
        } else {
            _metrics.put(getPrefix() + key, value);
        }
    }

    protected void clearMetrics() {
        _metrics.clear();
    }

    public Map<String, Object> getMapForObject() {
        // Returns the live map, so later setData or clear calls change what the caller holds.
        return _metrics;
    }

    public String getPageName() {
        Object value = getData("name");
        return value instanceof String ? (String) value : null;
    }

    public abstract String getPrefix();
}
