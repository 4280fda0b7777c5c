/*
 * An ORMLite row that joins one Article to one SharedResource and stores two File paths derived
 * from them. Each foreign entity is loaded in full from its own DAO on first access, at most once.
 * persist writes the row through one DAO shared by all instances, under a class-wide lock. Each
 * object needs its injected fields and a postConstruct call before use. postConstruct fills in
 * missing paths from SettingsService and the app's external files directory, and creates the
 * change signal.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource implements OperationOwner, Persistent
{
    /**
     * A class-wide monitor held around writes through the shared DAO. Loading a foreign row takes
     * that entity class's own lock instead.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject SignalFactory _signalFactory;

    @Inject BackgroundExecutor _executor;

    @Inject SettingsService _settingsService;

    @Inject static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and reused by every instance after that; the static
     * _persistenceManager must be injected before then.
     */
    private static Dao<ArticleSharedResource, Integer> _dao = null;

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException
    {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }

        return _dao;
    }

    private SignalFactory.SignalImpl<List<PropertyChange<ArticleSharedResource>>> _changedSignal;

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Stored in the row as a serialized Java object. A loaded row therefore already has both
     * paths, and postConstruct keeps them.
     */
    @DatabaseField(columnName="symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;
    @DatabaseField(columnName="symbolicLinkTo", dataType = DataType.SERIALIZABLE)
    private File _symbolicLinkTo = null;

    private boolean _hasPostConstructed = false;
    /**
     * Not a column, so only objects built with the public constructor have it; postConstruct needs
     * it to derive _symbolicLinkFrom.
     */
    private Resource _resource = null;

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * _persisted starts true for objects from the no-argument constructor and false for new ones.
     * _unpersisted is read only by persist, and when set it blocks the write.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Each flag is set on the first getter call, even if the query then fails, so the load is
     * never retried.
     */
    private final AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

    /**
     * Each foreign column stores only an id. Together the two columns form a unique combination,
     * so a given article links to a given shared resource at most once.
     */
    @DatabaseField(columnName = "article", foreign = true, index = true, uniqueCombo = true)
    private Article _article;
    @DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
    private SharedResource _sharedResource;

    /**
     * Used by the inject adapter. It marks the object as already persisted, so persist never
     * writes it.
     */
    ArticleSharedResource() {_persisted.set(true);}

    public ArticleSharedResource(final Article article, Resource resource, final SharedResource sharedResource)
    {
        _article = article;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public Article getArticle()
    {
        synchronized (_hasLoadedArticle) {
            // getAndSet lets the load run at most once. A foreign field filled from the row holds
            // only the id, so the full Article is queried by that id. If the query throws a
            // SQLException, the id-only object stays; if it finds no row, the field becomes null.
            if (!_hasLoadedArticle.getAndSet(true) && _article != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try{
                        _article = Article.getDao().queryForId(_article.getId());
                    } catch (SQLException e){
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _article;
        } finally {
            _readLock.unlock();
        }
    }

    public SharedResource getSharedResource()
    {
        synchronized (_hasLoadedSharedResource) {
            // The same one-time lazy load as getArticle, done under SharedResource's lock.
            if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
                synchronized (SharedResource.DATABASE_LOCK) {
                    try{
                        _sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
                    } catch (SQLException e){
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _sharedResource;
        } finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        } finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkTo() {
        _readLock.lock();
        try {
            return _symbolicLinkTo;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;

        // Paths loaded from the row are kept. _symbolicLinkFrom stays null when there is no
        // Resource or when building the delivery URL fails.
        if (_symbolicLinkFrom == null && _resource != null) {
            _symbolicLinkFrom = createSymbolicLinkFrom(_resource);
        }

        if (_symbolicLinkTo == null) {
            // _sharedResource must be non-null here, because createSymbolicLinkTo reads its
            // storage id.
            _symbolicLinkTo = createSymbolicLinkTo(_sharedResource);
        }

        _changedSignal = _signalFactory.createSignal();
    }

    public void persist() throws SQLException
    {
        _readLock.lock();
        try {
            // getAndSet lets only one call go on to write. If createOrUpdate throws, the flag is
            // reset so that a later call can try again.
            if (!_persisted.getAndSet(true)) {
                if (!_unpersisted.get())
                {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    private File createSymbolicLinkFrom(Resource resource) {
        Uri uri;
        try {
            // An IOException gives null. Otherwise the folder name is the URL's last path segment,
            // e.g. a URL ending in /abc gives the abc folder inside the external files directory.
            uri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (IOException e) {
            return null;
        }
        final String symbolicFolderName = uri.getLastPathSegment();
        final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        final File file = new File(externalFilesDir, symbolicFolderName);

        return file;
    }

    private File createSymbolicLinkTo(SharedResource sharedResource) {
        // Named after the shared resource's local storage id, inside the same external files
        // directory.
        final String sharedResourceFolderName = sharedResource.getLocalStorageId();
        final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        return new File(externalFilesDir, sharedResourceFolderName);
    }
}
