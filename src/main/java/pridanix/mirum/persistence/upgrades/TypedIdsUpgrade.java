/*
 * Rewrites stored ids in place so each carries a type prefix: the type name plus "::::" goes in
 * front of ids, and "urn:" goes in front of publicationId values. The first group of statements
 * rewrites columns that refer to other tables. The second group rewrites each table's own id, so
 * both sides of every reference end up with the same prefix. Every block is skipped when its table
 * does not exist. Each UPDATE prepends with no check, so running execute a second time would add
 * the prefix again.
 */
package pridanix.mirum.persistence.upgrades;

import pridanix.mirum.persistence.UpgradeHelper;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Holds only the static migration step.
 */
public class TypedIdsUpgrade
{
	/**
	 * Every statement goes through execSQL, either directly or through the SQLiteInstrumentation
	 * wrapper, depending on the instanceof test.
	 */
	public static void execute(SQLiteDatabase database)
	{					
		// For example, a layoutId of 42 becomes Layout::::42. In SQLite, NULL || text is NULL, so
		// empty references stay NULL.
		if(UpgradeHelper.tableExists(database, "collection"))
		{		
			// The test picks between a plain execSQL and the instrumented call, which runs the
			// same SQL.
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
		}
		
		// Two reference columns are rewritten in one UPDATE, so each row gets both prefixes
		// together.
		if(UpgradeHelper.tableExists(database, "collectionelement"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "layoutcardtemplate"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "pagedchunk"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "tile"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
		}
		
		// Here the reference columns are named article and sharedResource, without an Id suffix.
		if(UpgradeHelper.tableExists(database, "articlesharedresource"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
		}
		
		// Now update ALL of the prime ids so they match
		
		if(UpgradeHelper.tableExists(database, "publication"))
		{		
			// Both the row id and publicationId are rewritten: an id of p1 becomes
			// Publication::::p1, and a publicationId of x becomes urn:x.
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		// The collection table was also touched at the top of this method, but only its layoutId
		// was changed there; this pass changes id and publicationId.
		if(UpgradeHelper.tableExists(database, "collection"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "layout"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "cardtemplate"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "article"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		// banner ids get a prefix here, but no reference column is rewritten to point at them.
		if(UpgradeHelper.tableExists(database, "banner"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if(UpgradeHelper.tableExists(database, "sharedresource"))
		{		
			if(!(database instanceof SQLiteDatabase))
				database.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
			else
				SQLiteInstrumentation.execSQL(database, "UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
	}
}
