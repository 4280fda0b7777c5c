/*
 * Hands out ORMLite DAOs that share one connection source and one object cache. createDao(Class,
 * Class) is the base step: it makes sure the table exists, builds the DAO and attaches the
 * injected ModelObjectCache. The two other overloads wrap that DAO in CacheDao or EntityDao with
 * String ids. CacheDao forwards each Dao method to the wrapped DAO after calling
 * DpsUIThreadCatcher.catchMeIfYouCan(), and its queryForId looks in the object cache before going
 * to the database. Both injected fields are set only after construction, so the manager's own
 * methods need an instance taken from the graph.
 */
package pridanix.mirum.persistence;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Entity;
import pridanix.mirum.utils.performance.DpsUIThreadCatcher;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope gives the graph one instance, so every DAO created here shares the same helper
 * and object cache.
 */
@Singleton
public class PersistenceManager {

    /**
     * Supplies the ConnectionSource for every table operation here; it is read on each call rather
     * than kept.
     */
    @Inject
    ApplicationOpenHelper _helper;

    /**
     * Attached to every DAO built by createDao, so they all share one cache whose entries
     * CacheDao.queryForId looks up by class and id.
     */
    @Inject
    ModelObjectCache _modelObjectCache;

    /**
     * Both fields are still null while this runs.
     */
    @Inject
    public PersistenceManager() {
    }

    /**
     * Base overload that the other two build on. The DAO it returns is a plain ORMLite DAO, so
     * calls on it skip the catchMeIfYouCan check that CacheDao adds. A SQLException from table or
     * DAO creation propagates before any cache is set.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> id) throws SQLException {
        ConnectionSource source = _helper.getConnectionSource();
        // Runs before the DAO is made so the first query finds the table; for a table that already
        // exists it does nothing.
        TableUtils.createTableIfNotExists(source, clazz);
        // DaoManager keeps one DAO per class and connection source, so repeated calls for a class
        // return the same DAO and the next step sets the same cache on it again.
        Dao<T, ID> dao = DaoManager.createDao(source, clazz);
        // CacheDao.queryForId reads this cache with no null check, so wrappers built by the other
        // overloads depend on this step.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * Deletes all rows of the class's table but keeps the table itself. A SQLException is logged
     * under the DATABASE category and not rethrown, so the caller gets no sign of failure. Objects
     * of that class already in the shared cache are left there, so CacheDao.queryForId can still
     * return them after the clear.
     */
    public void clearTable(Class<?> clazz) {
        try {
            TableUtils.clearTable(_helper.getConnectionSource(), clazz);

        }catch (SQLException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
        }

    }

    /**
     * Wraps the base DAO in a CacheDao with String ids, so queryForId checks the shared cache
     * before the database.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        Dao<T, String> dao = new CacheDao<T, String>(createDao(clazz, String.class), clazz);
        return dao;
    }

    /**
     * Same as the one-argument overload but limited to Entity types; the extra className is handed
     * to the EntityDao.
     */
    public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String className) throws SQLException {
        Dao<T, String> dao = new EntityDao<T>(createDao(clazz, String.class), clazz, className);
        return dao;
    }

    /**
     * CacheDao specialised to Entity types with String ids.
     */
    public static class EntityDao<T extends Entity> extends CacheDao<T, String> {
        private static final String DELIMITER = "::::";

        private String _className;

        public EntityDao(Dao<T, String> dao, Class<T> clazz, String className) {
            super(dao, clazz);
            this._className = className;
        }

        /**
         * Defers entirely to CacheDao, so the lookup is cache first, database second.
         */
        @Override
        public T queryForId(String id) throws SQLException {
            return super.queryForId(id);
        }
    }

    /**
     * Main DAO Cache
     *
     * @param <T>
     * @param <ID>
     */
    public static class CacheDao<T, ID> implements Dao<T, ID> {

        /**
         * DAO that does the actual database work; it also owns the object cache that queryForId
         * reads.
         */
        private Dao<T, ID> _dao;

        /**
         * Cache lookups use this class as the key type, so it has to be the wrapped DAO's data
         * class for any cache hit to happen.
         */
        private Class<T> _clazz;

        /**
         * Holds no other state, so all behaviour besides the queryForId cache check comes from the
         * wrapped DAO, whose object cache must be set before queryForId is used.
         */
        public CacheDao(Dao<T, ID> dao, Class<T> clazz) {
            this._dao = dao;
            this._clazz = clazz;
        }

        /**
         * Cache first, then database. For example, with an object cached under this class and id
         * "a1", queryForId("a1") returns that same instance with no SQL run; on a miss the wrapped
         * DAO reads the row and returns null if there is none.
         */
        @Override
        public T queryForId(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            // Goes through this class's getObjectCache(), so the thread check runs twice per call.
            T ret = getObjectCache().get(_clazz, id);
            // A cached object is returned as held in memory; the row is read only when the cache
            // has nothing for this id.
            if (ret == null) {
                ret = _dao.queryForId(id);
            }
            return ret;
        }

        /**
         * Unlike queryForId, this and the other query methods below go straight to the wrapped DAO
         * without looking in the cache first.
         */
        @Override
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFirst(preparedQuery);
        }

        @Override
        public List<T> queryForAll() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForAll();
        }

        @Override
        public List<T> queryForEq(String fieldName, Object value) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForEq(fieldName, value);
        }

        @Override
        public List<T> queryForMatching(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatching(matchObj);
        }

        @Override
        public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForMatchingArgs(matchObj);
        }

        @Override
        public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValues(fieldValues);
        }

        @Override
        public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForFieldValuesArgs(fieldValues);
        }

        @Override
        public T queryForSameId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryForSameId(data);
        }

        /**
         * The builder comes from the wrapped DAO, so statements run through its own methods such
         * as query() go there directly without this wrapper's check.
         */
        @Override
        public QueryBuilder<T, ID> queryBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryBuilder();
        }

        /**
         * As with queryBuilder, updates made through this builder bypass the wrapper.
         */
        @Override
        public UpdateBuilder<T, ID> updateBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateBuilder();
        }

        @Override
        public DeleteBuilder<T, ID> deleteBuilder() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteBuilder();
        }

        @Override
        public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.query(preparedQuery);
        }

        /**
         * Writes go to the wrapped DAO; CacheDao keeps no cache of its own to update, so any
         * caching of the new object is left to that DAO.
         */
        @Override
        public int create(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.create(data);
        }

        @Override
        public T createIfNotExists(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createIfNotExists(data);
        }

        @Override
        public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.createOrUpdate(data);
        }

        @Override
        public int update(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(data);
        }

        @Override
        public int updateId(T data, ID newId) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateId(data, newId);
        }

        @Override
        public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.update(preparedUpdate);
        }

        @Override
        public int refresh(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.refresh(data);
        }

        /**
         * Deletion also goes through the wrapped DAO alone; this class removes nothing from the
         * cache itself.
         */
        @Override
        public int delete(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(data);
        }

        @Override
        public int deleteById(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteById(id);
        }

        @Override
        public int delete(Collection<T> datas) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(datas);
        }

        @Override
        public int deleteIds(Collection<ID> ids) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.deleteIds(ids);
        }

        @Override
        public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.delete(preparedDelete);
        }

        /**
         * The iterator holds a database connection until it is closed or read to the end, so
         * callers must close it when stopping early.
         */
        @Override
        public CloseableIterator<T> iterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator();
        }

        @Override
        public CloseableIterator<T> iterator(int resultFlags) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(resultFlags);
        }

        @Override
        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery);
        }

        @Override
        public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.iterator(preparedQuery, resultFlags);
        }

        @Override
        public CloseableWrappedIterable<T> getWrappedIterable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable();
        }

        @Override
        public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getWrappedIterable(preparedQuery);
        }

        /**
         * Closes the wrapped DAO's last iterator, which covers iterators opened through this
         * wrapper since they all come from the same DAO.
         */
        @Override
        public void closeLastIterator() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.closeLastIterator();
        }

        /**
         * Raw SQL runs on the wrapped DAO as given, with the arguments filling ? placeholders in
         * order.
         */
        @Override
        public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, arguments);
        }

        @Override
        public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, mapper, arguments);
        }

        @Override
        public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes, RawRowObjectMapper<UO> mapper, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, mapper, arguments);
        }

        @Override
        public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRaw(query, columnTypes, arguments);
        }

        @Override
        public long queryRawValue(String query, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.queryRawValue(query, arguments);
        }

        @Override
        public int executeRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRaw(statement, arguments);
        }

        @Override
        public int executeRawNoArgs(String statement) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.executeRawNoArgs(statement);
        }

        @Override
        public int updateRaw(String statement, String... arguments) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.updateRaw(statement, arguments);
        }

        /**
         * The callable runs within the wrapped DAO's batch handling; calls it makes back through
         * this wrapper still run the check each time.
         */
        @Override
        public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.callBatchTasks(callable);
        }

        @Override
        public String objectToString(T data) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectToString(data);
        }

        @Override
        public boolean objectsEqual(T data1, T data2) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.objectsEqual(data1, data2);
        }

        @Override
        public ID extractId(T data) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.extractId(data);
        }

        @Override
        public Class<T> getDataClass() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getDataClass();
        }

        @Override
        public FieldType findForeignFieldType(Class<?> clazz) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.findForeignFieldType(clazz);
        }

        @Override
        public boolean isUpdatable() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isUpdatable();
        }

        @Override
        public boolean isTableExists() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isTableExists();
        }

        @Override
        public long countOf() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf();
        }

        @Override
        public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.countOf(preparedQuery);
        }

        @Override
        public void assignEmptyForeignCollection(T parent, String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.assignEmptyForeignCollection(parent, fieldName);
        }

        @Override
        public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getEmptyForeignCollection(fieldName);
        }

        /**
         * queryForId reads getObjectCache() without a null check, so it relies on a cache still
         * being set after this call.
         */
        @Override
        public void setObjectCache(boolean enabled) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(enabled);
        }

        /**
         * Because DaoManager hands out one DAO per class, replacing the cache here changes it for
         * every wrapper of the same class, not just this one.
         */
        @Override
        public void setObjectCache(ObjectCache objectCache) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectCache(objectCache);
        }

        @Override
        public ObjectCache getObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getObjectCache();
        }

        /**
         * Acts on the cache the wrapped DAO holds, which is the shared ModelObjectCache when the
         * DAO came from createDao.
         */
        @Override
        public void clearObjectCache() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.clearObjectCache();
        }

        @Override
        public T mapSelectStarRow(DatabaseResults results) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.mapSelectStarRow(results);
        }

        @Override
        public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getSelectStarRowMapper();
        }

        @Override
        public RawRowMapper<T> getRawRowMapper() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getRawRowMapper();
        }

        @Override
        public boolean idExists(ID id) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.idExists(id);
        }

        /**
         * Each connection started here should be passed back to endThreadConnection on this DAO.
         */
        @Override
        public DatabaseConnection startThreadConnection() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.startThreadConnection();
        }

        @Override
        public void endThreadConnection(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.endThreadConnection(connection);
        }

        @Override
        public void setAutoCommit(boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(autoCommit);
        }

        @Override
        public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setAutoCommit(connection, autoCommit);
        }

        @Override
        public boolean isAutoCommit() throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit();
        }

        @Override
        public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.isAutoCommit(connection);
        }

        /**
         * Commit and rollback act on a connection from startThreadConnection; with auto-commit
         * left on there is nothing pending to commit.
         */
        @Override
        public void commit(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.commit(connection);
        }

        @Override
        public void rollBack(DatabaseConnection connection) throws SQLException {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.rollBack(connection);
        }

        @Override
        public ConnectionSource getConnectionSource() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.getConnectionSource();
        }

        @Override
        public void setObjectFactory(ObjectFactory<T> objectFactory) {
            DpsUIThreadCatcher.catchMeIfYouCan();
            _dao.setObjectFactory(objectFactory);
        }

        /**
         * Same kind of iterator as iterator(); the caller closes it.
         */
        @Override
        public CloseableIterator<T> closeableIterator() {
            DpsUIThreadCatcher.catchMeIfYouCan();
            return _dao.closeableIterator();
        }
    }

}
