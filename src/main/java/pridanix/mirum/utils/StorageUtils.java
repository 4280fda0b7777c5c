package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows where content may be stored: the app's files directory on the device's own storage
 * ("internal", volume id null), or the app's files directory on a removable volume the user
 * selected. The selection (volume id and the capacity the
 * volume had) is kept in the "StoragePrefs" preferences file. Mounting or removing a volume, and
 * changing the selection, dispatch the storage changed signal.
 */
@Singleton
public class StorageUtils {

    private static final String PREFS_NAME = "StoragePrefs";
    private static final String KEY_VOLUME_ID = "SelectedVolumeId";
    private static final String KEY_CAPACITY = "SelectedVolumeCapacity";
    private static final String APP_DIR_MARKER = File.separator + "Android" + File.separator;

    private final Context _context;
    private final SharedPreferences _preferences;
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(Context context, SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _preferences = sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _storageChangedSignal = signalFactory.createSignal();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        _context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DpsLog.d(DpsLogCategory.UTILS, "Storage changed: %s", intent.getAction());
                _storageChangedSignal.dispatch(null);
            }
        }, filter);
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    /**
     * @return the selected external volume's id, or null when internal storage is selected
     */
    public String getSelectedLocationVolumeId() {
        return _preferences.getString(KEY_VOLUME_ID, null);
    }

    public void setSelectedLocationVolumeId(String volumeId) {
        if (volumeId == null) {
            _preferences.edit().remove(KEY_VOLUME_ID).apply();
        } else {
            _preferences.edit().putString(KEY_VOLUME_ID, volumeId).apply();
        }
        _storageChangedSignal.dispatch(null);
    }

    /**
     * @return the capacity the selected volume had when it was chosen, or null for internal
     */
    public Long getSelectedLocationCapacity() {
        return _preferences.contains(KEY_CAPACITY) ? _preferences.getLong(KEY_CAPACITY, 0L) : null;
    }

    public void setSelectedLocationCapacity(Long capacity) {
        if (capacity == null) {
            _preferences.edit().remove(KEY_CAPACITY).apply();
        } else {
            _preferences.edit().putLong(KEY_CAPACITY, capacity).apply();
        }
    }

    /**
     * The app's directories on the removable volumes, as Context.getExternalFilesDirs(type) gives
     * them after the primary one; entries of volumes that are not available are null. The list
     * can be changed by the caller.
     */
    public List<File> getExternalStorageDirs(String type) {
        List<File> dirs = new ArrayList<File>(Arrays.asList(_context.getExternalFilesDirs(type)));
        if (!dirs.isEmpty()) {
            dirs.remove(0);
        }
        return dirs;
    }

    /**
     * @return the device's own storage first, then every mounted removable volume
     */
    public List<StorageLocation> getLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        File internal = getInternalRoot();
        locations.add(new StorageLocation(null, internal, internal.getTotalSpace()));
        for (File dir : getExternalStorageDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                locations.add(new StorageLocation(getVolumeId(dir), dir, dir.getTotalSpace()));
            }
        }
        return locations;
    }

    /**
     * @return the location with this volume id (null = internal). A selected volume that is not
     * mounted any more comes back without a directory, so it cannot be written.
     */
    public StorageLocation getLocation(String volumeId) {
        for (StorageLocation location : getLocations()) {
            if (volumeId == null ? location.isInternal() : volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        Long capacity = volumeId != null && volumeId.equals(getSelectedLocationVolumeId()) ? getSelectedLocationCapacity() : null;
        return new StorageLocation(volumeId, null, capacity == null ? 0L : capacity);
    }

    /**
     * @return the directory content is stored under: the selected location if it can be written,
     * internal storage otherwise
     */
    public File getContentRoot() {
        StorageLocation location = getLocation(getSelectedLocationVolumeId());
        if (!location.canWrite()) {
            DpsLog.w(DpsLogCategory.UTILS, "Selected storage %s is not writable, using internal storage", location.getVolumeId());
            return getInternalRoot();
        }
        return location.getDirectory();
    }

    /**
     * The app's directory on the device's own shared storage (the primary external files
     * directory), or its private files directory when that storage is not available.
     */
    private File getInternalRoot() {
        File dir = _context.getExternalFilesDir(null);
        return dir != null ? dir : _context.getFilesDir();
    }

    /**
     * The volume's root path, e.g. "/storage/1234-ABCD" for ".../1234-ABCD/Android/data/pkg/files".
     */
    private static String getVolumeId(File appDir) {
        String path = appDir.getAbsolutePath();
        int index = path.indexOf(APP_DIR_MARKER);
        return index > 0 ? path.substring(0, index) : path;
    }
}
