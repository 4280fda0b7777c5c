package pridanix.mirum.model.preflight;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Stored through ORMLite. Only the four DatabaseField members are columns; the locks, flags and
 * executor exist only in memory.
 */
@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount>
{

    /*************************************************************************************************
     * Static Variables
     *************************************************************************************************/

    /**
     * Reference to {@link PersistenceManager}
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * A reference to a {@link Dao} for database reads and saves
     */
    static Dao<MasterAccount, String> _dao = null;

    /**
     * A lock for synchronizing database access via the {@link MasterAccount#_dao}.
     */
    public final static Object DATABASE_LOCK = new Object();


    /**
     * Creates and returns a database Data Access Object for this class when necessary
     */
    public static Dao<MasterAccount, String> getDao() throws SQLException
    {
        // The Dao is created on first use and reused for every later call. _persistenceManager
        // must have been statically injected before this first call.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(MasterAccount.class);
        }
        return _dao;
    }

    /*************************************************************************************************
     * Database field
     *************************************************************************************************/

    @DatabaseField(columnName="id", id=true)
    private String _id;

    /**
     * compareTo sorts on this title.
     */
    @DatabaseField(columnName="title")
    private String _title;

    /**
     * Both lists are stored as Java-serialized values. Each PreflightPublication goes through its
     * own writeObject/readObject, so only its id, title, name, href and permissions survive a
     * round trip.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _permissions;

    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
    private ArrayList<PreflightPublication> _publications;


    /*************************************************************************************************
     * Instance Fields
     *************************************************************************************************/

    /**
* Executes background threads
*/
    @Inject
    BackgroundExecutor _executor;

    /**
     * A ReentrantReadWriteLock for synchronizing access to fields
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * A read lock. For accessing non-persistent the fields after calling the
     * {@link java.util.concurrent.locks.ReadWriteLock#readLock()} method.
     */
    protected final Lock _readLock = _lock.readLock();

    /**
     * A write lock. For mutating non-persistent fields after calling the
     * {@link java.util.concurrent.locks.ReadWriteLock#writeLock()} method.
     */
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Indicates whether {@link #postConstruct()} has been called. After the postConstruction
     * method is called, the entity will be cached for future requests for that Id.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Indicates whether {@link #persist()} has already run, so the entity is written only once.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Marks the entity as unpersisted. Once this is set persist will no longer run.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);



    /*************************************************************************************************
     * Constructors
     *************************************************************************************************/

    /**
     * Empty constructor for database
     */
    public MasterAccount()
    {
        //Required empty constructor for the database
    }

    /**
     * Make with all fields
     */
    public MasterAccount(String id, String title, ArrayList<String> permissions,
                         ArrayList<PreflightPublication> publications)
    {
        // The lists are kept as given, so later changes the caller makes to them show up in this
        // entity.
        _id = id;
        _title = title;
        _permissions = permissions;
        _publications = publications;
    }


    /*************************************************************************************************
     * Getters
     *************************************************************************************************/

    public String getTitle()
    {
        return _title;
    }

    /**
     * Returns the stored list itself. It is null if the entity was built or loaded without
     * permissions.
     */
    public List<String> getPermissions() {
        return _permissions;
    }

    public List<PreflightPublication> getPublications()
    {
        return _publications;
    }

    /*************************************************************************************************
     * Methods
     *************************************************************************************************/

    /**
     * Marks this entity as post-constructed and adds it to the {@link ModelObjectCache}.
     */
    @Override
    public void postConstruct()
    {
        // The flag is set before the cache put, so shouldPostConstruct returns false afterwards
        // even if the put fails.
        _hasPostConstructed = true;
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
        }
        catch (SQLException ex)
        {
            // getDao is the only source of the SQLException. The failure is logged and
            // postConstruct returns normally.
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to add an MasterAccount to the ModelObjectCache");
        }
    }

    /**
     * Has a method to help prevent {@link #postConstruct()} from being called multiple times on
     * entities of the same Id.
     */
    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }


    /**
     * Saves this entity to the database. The entity's fields must be populated before calling.
     * The entity is written only once, and not at all after it has been marked as unpersisted.
     *
     * @throws SQLException if the database write fails
     */
    public void persist() throws SQLException
    {
        // Lock reading _persisted or writeing so the _readLock is no longer
        // needed - just the DATABASE_LOCK
        _readLock.lock();

        try
        {
            // getAndSet marks the entity as persisted before writing, so concurrent callers cannot
            // both write. The flag is cleared again if the write throws, so a later persist() can
            // try again.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                // Only write if not already persisted
                synchronized (DATABASE_LOCK)
                {
                    //Create or update
                    try
                    {
                        getDao().createOrUpdate(this);
                    }
                    catch (SQLException ex)
                    {
                        _persisted.set(false);
                        throw ex;
                    }
                }
                // The identity hash tells apart separate in-memory instances that share the same
                // id.
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
            }
        }
        finally
        {
            _readLock.unlock();
        }

    }

    /**
     * Calls {@link #persist()} on a background thread
     */
    public void backgroundPersist()
    {
        // The caller returns at once. Any SQLException from persist() is only logged on the
        // executor thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MasterAccount.this.persist();
                }
                catch (SQLException ex)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist account [%s]", _id);
                }
            }
        });
    }


    /**
     * Allows for this object to be sorted alphabetically by its title
     */
    @Override
    public int compareTo(MasterAccount another)
    {
        // Case-insensitive: "alpha" sorts before "Beta", and "beta" and "Beta" compare as 0.
        return this._title.compareToIgnoreCase(another._title);
    }
}
