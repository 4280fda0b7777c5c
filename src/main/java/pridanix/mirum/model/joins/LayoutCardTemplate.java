/*
 * Join row linking one Layout to one CardTemplate, kept in its own ORMLite table where each
 * layoutId and cardTemplateId pair is unique. Rows read from the database hold foreign objects
 * that carry only an id, so getLayout() and getCardTemplate() replace them with full rows on first
 * use, under the instance's write lock and the target class's DATABASE_LOCK. postConstruct()
 * subscribes to the card template's change signal so that size changes invalidate the layout.
 * persist() writes the row through the static Dao, which getDao() builds from the injected
 * PersistenceManager, so that injection must happen before the first getDao() call.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Layout;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A class to join a {@link Layout} and a {@link pridanix.mirum.model.CardTemplate}.
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent
{

	/**
	 * Created on the first getDao() call and reused by every later call.
	 */
	static Dao<LayoutCardTemplate, Integer> _dao                 = null;
	@Inject
	static PersistenceManager               _persistenceManager;
	/**
	 * Held around each Dao write in persist().
	 */
	public static final Object              DATABASE_LOCK        = new Object();


	@DatabaseField(generatedId = true)
	private int                               _id;
	/**
	 * Read through shouldPostConstruct() so that callers who check it first add the change handler
	 * once per instance.
	 */
	private boolean                           _hasPostConstructed = false;
	/**
	 * Loaders take the write lock while replacing a reference; getters and persist() take the read
	 * lock.
	 */
	protected final ReentrantReadWriteLock    _lock               = new ReentrantReadWriteLock();
	protected final Lock                      _readLock           = _lock.readLock();
	protected final Lock                      _writeLock          = _lock.writeLock();
	/**
	 * False only for objects built by ORMLite, whose reference holds just an id until getLayout()
	 * loads it.
	 */
	private AtomicBoolean                     _hasLoadedLayout    = new AtomicBoolean(false);
	private AtomicBoolean                     _hasLoadedCardTemplate  = new AtomicBoolean(false);
	/**
	 * True means nothing needs writing: the ORMLite constructor sets it for stored rows, and
	 * persist() sets it before writing and clears it again on failure.
	 */
	private AtomicBoolean                     _persisted          = new AtomicBoolean(false);
	/**
	 * When true, persist() skips the write; this class only reads it.
	 */
	protected final AtomicBoolean             _unpersisted        = new AtomicBoolean(false);

	/**
	 * A single dispatch may carry several changes, and each width or height change calls
	 * invalidate(), so one dispatch can invalidate the layout twice.
	 */
	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>()
	                                                                                        {
		                                                                                        @Override
		                                                                                        public void onDispatch(List<PropertyChange<CardTemplate>> data)
		                                                                                        {
			                                                                                        for (PropertyChange<CardTemplate> change : data)
			                                                                                        {
				                                                                                        if (change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
				                                                                                        {
					                                                                                        getLayout().invalidate();
				                                                                                        }
			                                                                                        }
		                                                                                        }
	                                                                                        };


	/**
	 * Both foreign columns share the index queryIndex and form one unique pair, so a given layout
	 * and template can be joined by only one row.
	 */
	@DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private Layout                     _layout;

	@DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private CardTemplate                 _cardTemplate;


	/**
	 * Provides the Dao instance to operate on LayoutCardTemplates.
	 *
	 * @return {@link Dao}
	 * @throws java.sql.SQLException
	 *             shouldn't unless database is corrupted, in which case there is no recovery path.
	 */
	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException
	{
		// Requires the static PersistenceManager to be injected already; otherwise this call
		// dereferences null.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		}

		return _dao;
	}


	/**
	 * ORMLite constructor
	 */
	LayoutCardTemplate()
	{
		// Rows built by ORMLite already exist in the table, so they start as persisted and their
		// references start unloaded.
		_persisted.set(true);
	}


	/**
	 * Creates a LayoutCardTemplate with the given {@link pridanix.mirum.model.Layout} and
	 * {@link pridanix.mirum.model.CardTemplate}.
	 *
	 * @param layout
	 *            in which {@link pridanix.mirum.model.CardTemplate} is used.
	 * @param cardTemplate
	 *            the {@link pridanix.mirum.model.CardTemplate}.
	 */
	public LayoutCardTemplate(final Layout layout, final CardTemplate cardTemplate)
	{
		_layout = layout;
		_cardTemplate = cardTemplate;

		// The passed objects are already complete, so neither getter queries the database for
		// them.
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
	}


	/**
	 * Provides the {@link pridanix.mirum.model.Layout} containing the CardTemplate.
	 */
	public Layout getLayout()
	{
		// Load the layout lazily. NOTE: _layout is always non-null unless
		// we are in an intermediate state.
		if (!_hasLoadedLayout.get())
		{
		// Only callers that see the flag unset take the write lock. Inside the lock the flag is
		// tested again with getAndSet, so a thread that was waiting on the lock does not load the
		// reference a second time.
		_writeLock.lock();
		try
		{
		// The flag is marked loaded before the query runs, so a failed query is never retried and
		// the id-only object stays in place.
		if ( !_hasLoadedLayout.getAndSet(true) && _layout != null)
	    {
	      synchronized (Layout.DATABASE_LOCK)
		    {
		    	try
		    	{
			    		// Replaces the id-only reference with the full row; queryForId returns
			    		// null when no row has that id, and the getter then returns null.
			    		_layout = Layout.getDao().queryForId(_layout.getId());
		    	}
		    	catch (SQLException e)
		    	{
		    		// The failure is only logged, and the caller receives the id-only Layout.
		    		DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
		    	}
	      }

	    }
		}
		finally
		{
			_writeLock.unlock();
		}
		}

		// The read lock makes this return wait for a load that another thread is running under the
		// write lock.
		_readLock.lock();
	    try
	    {
	      return _layout;
	    }
	    finally
	    {
	      _readLock.unlock();
	    }
	}

	/**
	 * Provides the {@link CardTemplate} used in this {@link pridanix.mirum.model.Layout}.
	 *
	 * @return {@link CardTemplate} that is used in this {@link pridanix.mirum.model.Layout}.
	 */
	public CardTemplate getCardTemplate()
	{
		// Load the cardTemplate lazily. NOTE: _cardTemplate is always non-null unless
		// we are in an intermediate state.
	    if (!_hasLoadedCardTemplate.get())
	    {
	    // Same double-checked load as getLayout(), here against CardTemplate's table and lock.
	    _writeLock.lock();
	    try
	    {
	    if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null)
	    {
	      synchronized (CardTemplate.DATABASE_LOCK)
	      {
	        try
	        {
	          _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
	        }
	        catch (final SQLException e)
	        {
	          // After a failure the id-only CardTemplate is returned and, because the flag is
	          // already set, it is never reloaded.
	          DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
	        }
	      }
	    }
	    }
	    finally
	    {
	      _writeLock.unlock();
	    }
	    }


		_readLock.lock();
	    try
	    {
	      return _cardTemplate;
	    }
	    finally
	    {
	      _readLock.unlock();
	    }
	}

	 @Override
	 public boolean shouldPostConstruct()
	 {
	   return !_hasPostConstructed;
	 }

	 @Override
	 public void postConstruct()
	 {
	   // The flag is set before subscribing, so shouldPostConstruct() reports false even if the
	   // subscription below throws.
	   _hasPostConstructed = true;

	   // Going through getCardTemplate() resolves a row built by ORMLite to the full template
	   // before its signal is used.
	   getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	 }

	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			// getAndSet claims the write, so when several threads persist an unchanged object only
			// one of them writes. A set _unpersisted flag skips the write but still leaves
			// _persisted true.
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				synchronized (DATABASE_LOCK)
				{
					try
					{
						// Inserts a new row, which assigns the generated _id, or updates the row
						// already stored under that id.
						getDao().createOrUpdate(this);
					}
					catch (SQLException e)
					{
						// Clearing the flag lets a later persist() call try again, while the
						// exception still reaches the caller.
						_persisted.set(false);
						throw e;
					}
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}
}
