/*
 * Opens the application's SQLite database through OrmLite, using table configuration from a raw
 * resource, and hands every schema upgrade to the injected UpgradeHelper. The constructor also
 * registers the OperationType persister with OrmLite. _upgradeHelper is assigned only after
 * construction, so onUpgrade depends on the database not being opened until injection is complete.
 */
package pridanix.mirum.persistence;

import pridanix.mirum.R;
import pridanix.mirum.persistence.datatypes.OperationType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "pridanix.mirum.db";
    /**
     * When this number is raised, Android calls onUpgrade with the stored old version the next
     * time the database opens.
     */
    private static final int DATABASE_VERSION = 29;

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // The first construction moves the counter from 0 to 1 and continues. A second
        // construction moves it to 2, rolls it back to 1 and throws. The superclass constructor
        // has already run by this point.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // For example, a device holding version 28 arrives here with 28 and 29.
        _upgradeHelper.upgradeDatabase(sqLiteDatabase, oldVersion, newVersion);
    }
}
