package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects timings in performance builds: durations between a start and an end stamp with the
 * same key and description, and points in time since {@link #init(Context)}. The developer menu
 * writes them, one "key, description, milliseconds" line each, to performance_metrics.txt (or
 * the network requests alone, whose descriptions carry {@link #URL}, to network_log.txt) in the
 * app's external files folder.
 */
public final class PerformanceLogger {

    /** Put before an entity id in a description. */
    public static final String ENTITY_ID = " entityId=";
    /** Put before a URL in a description; such entries make up the network log. */
    public static final String URL = " url=";

    /** Stamps are recorded only while this is true. */
    public static boolean isPerformanceLogEnabled = true;

    private static final String METRICS_FILE = "performance_metrics.txt";
    private static final String NETWORK_FILE = "network_log.txt";

    private static Context _context;
    private static long _startTime = SystemClock.elapsedRealtime();
    private static final Map<String, Long> _openStamps = new HashMap<String, Long>();
    private static final List<String[]> _entries = new ArrayList<String[]>();

    private PerformanceLogger() {
    }

    public static synchronized void init(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Records the time since init under the key.
     */
    public static synchronized void timeStamp(String key, String description) {
        if (isPerformanceLogEnabled) {
            add(key, description, SystemClock.elapsedRealtime() - _startTime);
        }
    }

    public static synchronized void startTimeStamp(String key, String description) {
        if (isPerformanceLogEnabled) {
            _openStamps.put(key + description, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Records the time since the matching start stamp; without one nothing is recorded.
     */
    public static synchronized void endTimeStamp(String key, String description) {
        Long start = _openStamps.remove(key + description);
        if (isPerformanceLogEnabled && start != null) {
            add(key, description, SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Appends the recorded entries to the metrics file and forgets them.
     */
    public static synchronized void writePerformanceMetricToFile() {
        if (write(METRICS_FILE, _entries)) {
            _entries.clear();
        }
    }

    public static synchronized void deletePerformanceMetricFile() {
        File file = getFile(METRICS_FILE);
        if (file != null && file.exists() && !file.delete()) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "Could not delete %s", file);
        }
    }

    /**
     * Appends the recorded network requests to the network log.
     */
    public static synchronized void writeNetworkLog() {
        List<String[]> requests = new ArrayList<String[]>();
        for (String[] entry : _entries) {
            if (entry[1] != null && entry[1].contains(URL)) {
                requests.add(entry);
            }
        }
        write(NETWORK_FILE, requests);
    }

    private static void add(String key, String description, long millis) {
        _entries.add(new String[]{key, description, Long.toString(millis)});
        DpsLog.i(DpsLogCategory.PERFORMANCE, "%s: %s %d ms", key, description, millis);
    }

    private static boolean write(String name, List<String[]> entries) {
        File file = getFile(name);
        if (file == null) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "PerformanceLogger was not initialized");
            return false;
        }
        try (Writer writer = new FileWriter(file, true)) {
            for (String[] entry : entries) {
                writer.write(entry[0] + ", " + entry[1] + ", " + entry[2] + "\n");
            }
            return true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Could not write %s", file);
            return false;
        }
    }

    private static File getFile(String name) {
        if (_context == null) {
            return null;
        }
        File dir = _context.getExternalFilesDir(null);
        return new File(dir != null ? dir : _context.getFilesDir(), name);
    }
}
