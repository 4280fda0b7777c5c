/*
 * Calls UpgradeHelper.upgradeDatabase directly on in-memory databases with explicit from and to
 * versions, to show that the starting version gates each step. From 27 the ids are left as they
 * are and only the references are built. From 28 only the two flag columns are added, and from 29
 * nothing changes.
 */
package pridanix.mirum.persistence;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.persistence.DatabaseUpgradeTest.createOldTables;
import static pridanix.mirum.persistence.DatabaseUpgradeTest.query;
import static pridanix.mirum.persistence.DatabaseUpgradeTest.rows;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.MainApplication;

/**
 * The version cut-offs of the upgrade steps.
 */
@RunWith( RobolectricTestRunner.class )
public class UpgradeStepsTest
{
    @Test
    public void eachStepRunsOnlyForDatabasesOlderThanIt() throws Exception
    {
        final UpgradeHelper upgradeHelper = MainApplication.getApplication().getApplicationGraph().get( UpgradeHelper.class );

        // Version 27 has typed ids already: only the references are added.
        final SQLiteDatabase typed = SQLiteDatabase.create( null );
        createOldTables( typed );
        // Prefixes the collection ids by hand, as a version 27 database already has them; a second
        // prefixing by the upgrade would show as 'Collection::::Collection::::top-1'.
        typed.execSQL( "UPDATE collection SET id = 'Collection::::' || id" );
        upgradeHelper.upgradeDatabase( typed, 27, 29 );
        assertEquals( rows( "Collection::::top-1", "Collection::::top-2" ), query( typed, "SELECT id FROM collection ORDER BY id" ) );
        // The reference still picks the newest version, top-2, and the new tryAutoUpdate column
        // exists but holds NULL.
        assertEquals( rows( "urn:sample:view:top|Collection::::top-2|null" ),
                      query( typed, "SELECT entityId, currentVersion, tryAutoUpdate FROM unversionedreference WHERE entityId LIKE '%top'" ) );

        // Version 28 has its references: they only gain the auto-update flags.
        final SQLiteDatabase referenced = SQLiteDatabase.create( null );
        // A version 28 references table: it has no flag columns and no publication or collection
        // tables.
        referenced.execSQL( "CREATE TABLE unversionedreference (entityId VARCHAR PRIMARY KEY, currentVersion VARCHAR, latestVersion VARCHAR)" );
        referenced.execSQL( "INSERT INTO unversionedreference VALUES (?, ?, ?)", new Object[]{ "urn:sample:view:top", "Collection::::top-1", "Collection::::top-1" } );
        upgradeHelper.upgradeDatabase( referenced, 28, 29 );
        // The existing row keeps its values, and both added columns read NULL.
        assertEquals( rows( "urn:sample:view:top|Collection::::top-1|null|null" ),
                      query( referenced, "SELECT entityId, currentVersion, tryAutoUpdate, forceAutoUpdate FROM unversionedreference" ) );

        // A current database is left alone.
        upgradeHelper.upgradeDatabase( typed, 29, 29 );
        // The ids are unchanged, so the 29-to-29 call ran no step.
        assertEquals( rows( "Collection::::top-1", "Collection::::top-2" ), query( typed, "SELECT id FROM collection ORDER BY id" ) );
    }

}
