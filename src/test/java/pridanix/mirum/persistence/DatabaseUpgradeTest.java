/*
 * Builds a version 26 database file by hand and checks that the app's ApplicationOpenHelper
 * upgrades it to version 29 without losing rows. A raw SQLiteDatabase first writes old-style
 * tables with bare ids into the app's database file, stamps the version and closes. The helper
 * from the application graph then opens the same file. The helpers query and rows turn result rows
 * into pipe-joined strings, so a whole table can be compared with one assertEquals.
 * UpgradeStepsTest reuses createOldTables, query and rows, which is why they are package-level.
 */
package pridanix.mirum.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridanix.mirum.MainApplication;
import pridanix.mirum.model.joins.UnversionedReference;

/**
 * A database left by an older version of the app is upgraded when the app's helper opens it, and
 * keeps its rows.
 */
@RunWith( RobolectricTestRunner.class )
public class DatabaseUpgradeTest
{
    @Test
    public void olderDatabaseIsUpgradedWithItsRows() throws Exception
    {
        // The file name must be the one the helper opens; otherwise the helper would start from an
        // empty database and the row assertions below could not hold.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath( "pridanix.mirum.db" ), null );
        createOldTables( old );
        // Stamps the file as version 26, below the helper's 29, so opening it through the helper
        // takes the upgrade path.
        old.setVersion( 26 );
        old.close();

        // Asking for the writable database is what runs the upgrade, because the helper compares
        // the stored version with its own before returning.
        final SQLiteDatabase db = MainApplication.getApplication().getApplicationGraph()
                .get( ApplicationOpenHelper.class ).getWritableDatabase();

        assertEquals( 29, db.getVersion() );
        // Ids gain a type prefix with four colons: 'sample' becomes 'Publication::::sample', and
        // publicationId changes from the bare id to the entity id urn:sample.
        assertEquals( rows( "Publication::::sample|urn:sample|Sample Reader" ),
                      query( db, "SELECT id, publicationId, title FROM publication" ) );
        // Both versions of the collection survive, with layoutId 'grid' prefixed as a Layout id.
        assertEquals( rows( "Collection::::top-1|Layout::::grid|urn:sample|Top stories",
                            "Collection::::top-2|Layout::::grid|urn:sample|Top stories" ),
                      query( db, "SELECT id, layoutId, publicationId, title FROM collection ORDER BY id" ) );
        // The element's collection and card template keys are prefixed, while contentElementId
        // 'free' stays bare.
        assertEquals( rows( "Collection::::top-2|CardTemplate::::large|free" ),
                      query( db, "SELECT collectionId, cardTemplateId, contentElementId FROM collectionelement" ) );
        // Each entity's reference points at its newest version.
        assertEquals( rows( "urn:sample|Publication::::sample", "urn:sample:view:top|Collection::::top-2" ),
                      query( db, "SELECT entityId, currentVersion FROM unversionedreference ORDER BY entityId" ) );
        // The app reads the upgraded references.
        final UnversionedReference reference = UnversionedReference.getDao().queryForId( "urn:sample:view:top" );
        // Reading through the DAO shows that the upgraded table matches the model's mapping, with
        // the entity id as key.
        assertEquals( "urn:sample:view:top", reference.getEntityId() );
        // The flag column is empty after this upgrade (UpgradeStepsTest reads it as null), and the
        // model reads it as false.
        assertFalse( reference.shouldTryAutoUpdate() );
    }

    /**
     * The tables the upgrade steps touch, as a version 26 database had them, with untyped ids: a
     * publication and two versions of one collection with an element.
     */
    static void createOldTables( SQLiteDatabase db )
    {
        // Every id here is bare, and both collection rows share one entityId, so the upgrade has
        // two versions of one entity to choose between.
        db.execSQL( "CREATE TABLE publication (id VARCHAR PRIMARY KEY, entityId VARCHAR, publicationId VARCHAR, published VARCHAR, title VARCHAR)" );
        db.execSQL( "CREATE TABLE collection (id VARCHAR PRIMARY KEY, entityId VARCHAR, publicationId VARCHAR, layoutId VARCHAR, published VARCHAR, title VARCHAR)" );
        // _id is autoincrement, which is why the element insert names its three columns and lets
        // SQLite assign the key.
        db.execSQL( "CREATE TABLE collectionelement (_id INTEGER PRIMARY KEY AUTOINCREMENT, collectionId VARCHAR, cardTemplateId VARCHAR, contentElementId VARCHAR)" );
        db.execSQL( "INSERT INTO publication VALUES (?, ?, ?, ?, ?)", new Object[]{ "sample", "urn:sample", "sample", "2015-01-01", "Sample Reader" } );
        db.execSQL( "INSERT INTO collection VALUES (?, ?, ?, ?, ?, ?)", new Object[]{ "top-1", "urn:sample:view:top", "sample", "grid", "2015-01-01", "Top stories" } );
        // top-2 carries the later published value, and the test expects the reference to point at
        // it.
        db.execSQL( "INSERT INTO collection VALUES (?, ?, ?, ?, ?, ?)", new Object[]{ "top-2", "urn:sample:view:top", "sample", "grid", "2015-02-01", "Top stories" } );
        db.execSQL( "INSERT INTO collectionelement (collectionId, cardTemplateId, contentElementId) VALUES (?, ?, ?)", new Object[]{ "top-2", "large", "free" } );
    }

    /**
     * Each row becomes its columns joined by '|', read with getString, so a SQL NULL shows as the
     * text 'null'; a row (sample, urn:sample) becomes 'sample|urn:sample'.
     */
    static List< String > query( SQLiteDatabase db, String sql )
    {
        final List< String > rows = new ArrayList<>();
        // Without ORDER BY, rows come in SQLite's order, so callers add ORDER BY wherever more
        // than one row comes back.
        try( Cursor cursor = db.rawQuery( sql, null ) )
        {
            while( cursor.moveToNext() )
            {
                final StringBuilder row = new StringBuilder();
                for( int i = 0; i < cursor.getColumnCount(); i++ )
                {
                    row.append( i > 0 ? "|" : "" ).append( cursor.getString( i ) );
                }
                rows.add( row.toString() );
            }
        }
        return rows;
    }

    /**
     * List.equals compares element by element, so this fixed-size list equals query's ArrayList
     * when contents and order match.
     */
    static List< String > rows( String... rows )
    {
        return java.util.Arrays.asList( rows );
    }
}
