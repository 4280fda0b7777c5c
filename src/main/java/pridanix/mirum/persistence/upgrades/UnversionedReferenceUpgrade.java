/*
 * Creates the unversionedreference table and fills it from the publication and collection tables.
 * Each distinct entityId gets one row, and both its currentVersion and latestVersion are set to
 * the id of that entity's row with the greatest published value. Tables that do not exist are
 * skipped. The plain INSERT runs against the entityId primary key, so running it again over rows
 * that are already there would violate the key.
 */
package pridanix.mirum.persistence.upgrades;

import pridanix.mirum.persistence.UpgradeHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class UnversionedReferenceUpgrade
{
	public static void execute(SQLiteDatabase database)
	{
		// IF NOT EXISTS keeps table creation harmless when the table is already present.
		if(!(database instanceof SQLiteDatabase))
			database.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
		else
			SQLiteInstrumentation.execSQL(database, "CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
		
		// Both tables go into the same unversionedreference table, keyed only by entityId.
		upgradeTable(database, "publication");
		upgradeTable(database, "collection");
	}
	
	private static void upgradeTable(SQLiteDatabase database, String tableName)
	{
		if(UpgradeHelper.tableExists(database, tableName))
		{
			Cursor entityIds = null;
			// The nested try/finally blocks close both cursors even when a query or insert throws.
			try
			{				
				String[] columns = { "entityId" };
				
				// The first argument true makes this a DISTINCT query, so each entityId is visited
				// once.
				if(!(database instanceof SQLiteDatabase))
					entityIds = database.query(true, tableName, columns, null, null, null, null, null, null);
				else
					entityIds = SQLiteInstrumentation.query(database, true, tableName, columns, null, null, null, null, null, null);
				
				while(entityIds.moveToNext())
				{
					String entityId = entityIds.getString(0);
					
					// Query result with most recent date value for this entity id.
					Cursor entityResults = null;
										
					try
					{						
						String[] resultColumns = { "id", "published" };
						String[] selectionArgs = { entityId };
						
						// Sorting by published DESC puts the newest version first. For example, if
						// id A has published 1 and id B has published 2, B is chosen.
						if(!(database instanceof SQLiteDatabase))
							entityResults = database.query(false, tableName, resultColumns, "`entityId` = ?", selectionArgs, null, null, "published DESC", null);
						else
							entityResults = SQLiteInstrumentation.query(database, false, tableName, resultColumns, "`entityId` = ?", selectionArgs, null, null, "published DESC", null);
						
						// Use first result
						entityResults.moveToFirst();
						
						String id = entityResults.getString(0);
						
						// Insert query
						String insertSql = "INSERT INTO  `unversionedreference` " +
											"(`entityId`, `currentVersion`, `latestVersion`) " +
											"VALUES " +
											"(?, ?, ?);";
						// At upgrade time the current and latest versions are the same row.
						Object[] insertArgs = { entityId, id, id };
						
						if(!(database instanceof SQLiteDatabase))
							database.execSQL(insertSql, insertArgs);
						else
							SQLiteInstrumentation.execSQL(database, insertSql, insertArgs);
					}
					finally
					{
						if(entityResults != null)
							entityResults.close();
					}
				}
			}
			finally
			{
				if(entityIds != null)
					entityIds.close();
			}
		}
	}
}
