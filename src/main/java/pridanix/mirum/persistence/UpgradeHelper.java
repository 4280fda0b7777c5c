package pridanix.mirum.persistence;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.persistence.upgrades.TypedIdsUpgrade;
import pridanix.mirum.persistence.upgrades.UnversionedReferenceUpgrade;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.SharedPreferencesFactory;
import pridanix.mirum.utils.StorageUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings stored data up to date: upgradeDatabase migrates the database from an older schema
 * version with the steps in persistence/upgrades, and upgradeViewer cleans up after a new viewer
 * version is installed.
 */
@Singleton
public class UpgradeHelper {

    /**
     * Databases older than this still hold untyped ids ("abc" instead of "Layout::::abc").
     */
    static final int TYPED_IDS_VERSION = 27;
    /**
     * Databases older than this have no unversionedreference table.
     */
    static final int UNVERSIONED_REFERENCE_VERSION = 28;
    /**
     * Databases older than this have unversioned references without their auto-update flags.
     */
    static final int AUTO_UPDATE_FLAGS_VERSION = 29;

    static final String PREFERENCES_NAME = "UpgradePrefs";
    static final String VIEWER_VERSION_KEY = "viewerVersion";

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    SettingsService _settingsService;

    @Inject
    UpgradeHelper() {
    }

    /**
     * True when the database has a table of that name.
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs, in order, every migration step newer than oldVersion. Ids are typed before the
     * unversioned references are seeded from them, and those get their auto-update flags last.
     */
    public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        DpsLog.i(DpsLogCategory.DATABASE, "Upgrading database from version %d to %d", oldVersion, newVersion);
        if (oldVersion < TYPED_IDS_VERSION) {
            TypedIdsUpgrade.execute(database);
        }
        if (oldVersion < UNVERSIONED_REFERENCE_VERSION) {
            UnversionedReferenceUpgrade.execute(database);
        }
        if (oldVersion < AUTO_UPDATE_FLAGS_VERSION && tableExists(database, "unversionedreference")) {
            database.execSQL("ALTER TABLE `unversionedreference` ADD COLUMN `tryAutoUpdate` SMALLINT;");
            database.execSQL("ALTER TABLE `unversionedreference` ADD COLUMN `forceAutoUpdate` SMALLINT;");
        }
    }

    /**
     * When the installed viewer version differs from the last one run, the unfinished downloads
     * of the old viewer are deleted and cached non-entitlements are dropped so that they are asked
     * again; then the new version is recorded.
     */
    public void upgradeViewer() {
        final SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String viewerVersion = MainApplication.getViewerVersion();
        final String lastVersion = preferences.getString(VIEWER_VERSION_KEY, null);
        if (viewerVersion == null || viewerVersion.equals(lastVersion)) {
            return;
        }
        DpsLog.i(DpsLogCategory.SETTINGS, "Viewer upgraded from %s to %s", lastVersion, viewerVersion);
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (lastVersion != null) {
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    if (cacheDir != null) {
                        _fileUtils.recursiveDelete(cacheDir, null);
                    }
                    _entitlementService.clearNonEntitlements();
                }
                preferences.edit().putString(VIEWER_VERSION_KEY, viewerVersion).apply();
            }
        });
    }
}
