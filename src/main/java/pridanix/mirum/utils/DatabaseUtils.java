package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.FilteredCollectionData;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Database queries that span model classes. Every method logs a database failure and answers
 * as if nothing was found (null or an empty list).
 */
@Singleton
public class DatabaseUtils {

    private static final String FILTERED_COLLECTION_PREFIX = "FilteredCollection" + Entity.ID_DELIMITER;

    @Inject
    public DatabaseUtils() {
    }

    /**
     * @param id a collection id, or the id of a filtered collection (the view of a collection
     *           that the screens hold)
     */
    public Collection getCollection(String id) {
        return (Collection) queryById(id, id.startsWith("FilteredCollection") ? "FilteredCollection" : "Collection");
    }

    /**
     * @param id a filtered collection id, "FilteredCollection::::&lt;versioned href&gt;::::&lt;hash&gt;"
     */
    public FilteredCollection getFilteredCollection(String id) {
        return (FilteredCollection) queryById(id, "FilteredCollection");
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
        try {
            synchronized (UnversionedReference.DATABASE_LOCK) {
                return (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the unversioned reference %s", entityId);
            return null;
        }
    }

    /**
     * @return the unversioned references whose current version is a filtered collection with a
     * visibility hash (restricted content)
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        try {
            synchronized (UnversionedReference.DATABASE_LOCK) {
                return UnversionedReference.getDao().queryBuilder().where()
                        .like("currentVersion", FILTERED_COLLECTION_PREFIX + "%")
                        .and().not().like("currentVersion", "%" + Entity.ID_DELIMITER)
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the restricted collection references");
            return new ArrayList<UnversionedReference>();
        }
    }

    /**
     * @return the newest stored version (by publish date) of the collection with that name
     */
    public Collection getLatestCollectionByName(String name) {
        try {
            synchronized (Collection.DATABASE_LOCK) {
                return latestByName(Collection.getDao(), name);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collection %s", name);
            return null;
        }
    }

    public Article getLatestArticleByName(String name) {
        try {
            synchronized (Article.DATABASE_LOCK) {
                return latestByName(Article.getDao(), name);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load article %s", name);
            return null;
        }
    }

    public Banner getLatestBannerByName(String name) {
        try {
            synchronized (Banner.DATABASE_LOCK) {
                return latestByName(Banner.getDao(), name);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load banner %s", name);
            return null;
        }
    }

    /**
     * @return the stored versions of the article with that entity id, except the one with the id
     */
    public List<Article> getOtherVersionArticles(String entityId, String id) {
        try {
            synchronized (Article.DATABASE_LOCK) {
                return Article.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", id).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of article %s", entityId);
            return new ArrayList<Article>();
        }
    }

    /**
     * @return the stored filtered collections of every version of the collection with that entity
     * id, except the one with the id (a collection or filtered collection id)
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String id) {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            List<String> versionIds = new ArrayList<String>();
            synchronized (Collection.DATABASE_LOCK) {
                for (Collection version : Collection.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", id).query()) {
                    versionIds.add(version.getId());
                }
            }
            if (versionIds.isEmpty()) {
                return result;
            }
            List<FilteredCollectionData> rows;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                rows = FilteredCollectionData.getDao().queryBuilder().where().in("collectionId", versionIds).and().ne("id", id).query();
            }
            addFilteredCollections(rows, result);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load other versions of collection %s", entityId);
        }
        return result;
    }

    /**
     * @param pinState the state to leave out (e.g. NONE gives every pinned or pinning collection)
     * @param orderBy  the column to sort by, e.g. "lastAccessedTime"
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderBy, boolean ascending) {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            List<FilteredCollectionData> rows;
            synchronized (FilteredCollectionData.DATABASE_LOCK) {
                rows = FilteredCollectionData.getDao().queryBuilder().orderBy(orderBy, ascending).where().ne("pinState", pinState).query();
            }
            addFilteredCollections(rows, result);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collections not in pin state %s", pinState);
        }
        return result;
    }

    /**
     * @return the elements (of any collection) that show this collection
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
        try {
            synchronized (CollectionElement.DATABASE_LOCK) {
                return CollectionElement.getDao().queryForEq("contentElementId", collection.getEntityId());
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the elements showing %s", collection.getId());
            return new ArrayList<CollectionElement>();
        }
    }

    /**
     * Persists the elements in one transaction.
     */
    public void persistCollectionElementsInBatch(final List<CollectionElement> elements) {
        try {
            CollectionElement.getDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (CollectionElement element : elements) {
                        element.persist();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist %d collection elements", elements.size());
        }
    }

    /**
     * Persists the articles, collections and banners one by one: each takes its table's database
     * lock, which a transaction held across them would meet in the reverse order on another
     * thread (a persist holding its lock, waiting for the database).
     */
    public void persistContentElementsInBatch(final List<ContentElement> elements) {
        try {
            for (ContentElement<?> element : elements) {
                element.persist();
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist %d content elements", elements.size());
        }
    }

    private static <T> T latestByName(Dao<T, String> dao, String name) throws SQLException {
        return dao.queryBuilder().orderBy("published", false).where().eq("name", name).queryForFirst();
    }

    private static void addFilteredCollections(List<FilteredCollectionData> rows, List<FilteredCollection> result) throws SQLException {
        for (FilteredCollectionData row : rows) {
            FilteredCollection collection = (FilteredCollection) ContentElement.queryById(row.getId(), "FilteredCollection");
            if (collection != null) {
                result.add(collection);
            }
        }
    }

    private static ContentElement<?> queryById(String id, String type) {
        try {
            return ContentElement.queryById(id, type);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load %s %s", type, id);
            return null;
        }
    }
}
