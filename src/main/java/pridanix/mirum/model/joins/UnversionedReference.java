package pridanix.mirum.model.joins;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Publication;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.operation.update.EntityUpdateCheckOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A reference to an entity that tracks its current and latest versions.
 * 
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent
{

	/**
	 * Shared by all references, keyed by the entity id string, and created on the first getDao
	 * call.
	 */
	static Dao<UnversionedReference, String> _dao = null;
	@Inject
	static PersistenceManager                _persistenceManager;
	/**
	 * Serializes createOrUpdate calls on this table.
	 */
	public static final Object               DATABASE_LOCK = new Object();

	/**
	 * Null until postConstruct creates it. update, setLatest and setUpdateCompleted dispatch on
	 * it, so they require postConstruct to have run.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

	@Inject
	BackgroundExecutor _executor;
	@Inject
	OperationFactory   _operationFactory;
	@Inject
	SignalFactory      _signalFactory;

	/**
	 * The entity id is the primary key, so there is one stored reference per entity.
	 */
	@DatabaseField(columnName = "entityId", id = true)
	protected String                          _id;

	/**
	 * Rows read back hold a version object carrying only an id until getCurrent or getLatest
	 * reloads it through Entity.queryForId.
	 */
	@DatabaseField(columnName = "currentVersion", foreign = true)
	private T                                 _currentVersion;

	@DatabaseField(columnName = "latestVersion", foreign = true)
	private T                                 _latestVersion;

	@DatabaseField(columnName = "tryAutoUpdate")
	private boolean                           _tryAutoUpdate;

	@DatabaseField(columnName = "forceAutoUpdate")
	private boolean                           _forceAutoUpdate        = false;
	/**
	 * Not a database column, so a reference loaded from the database starts with false here and -1
	 * below.
	 */
	private boolean                           _tryAutoVisibilityUpdate = false;
	/**
	 * -1 keeps the current visibility indefinitely. Any other value is an epoch-millisecond time
	 * at which visibility may expire and should be rechecked.
	 */
	private long                              _visibilityExpireTimestamp = -1;

	private boolean                           _hasPostConstructed = false;
	protected final ReentrantReadWriteLock    _lock               = new ReentrantReadWriteLock();
	protected final Lock                      _readLock           = _lock.readLock();
	protected final Lock                      _writeLock          = _lock.writeLock();
	private final AtomicBoolean               _hasLoadedCurrent   = new AtomicBoolean(false);
	private final AtomicBoolean               _hasLoadedLatest    = new AtomicBoolean(false);
	private final AtomicBoolean               _persisted          = new AtomicBoolean(false);
	protected final AtomicBoolean             _unpersisted        = new AtomicBoolean(false);
	/**
	 * The OperationOwner methods at the end all delegate to this.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	/**
	 * Held by the check methods so concurrent callers share one check operation instead of each
	 * starting their own.
	 */
	protected final Object                _updateCheckLock    = new Object();
	/**
	 * False only for search collections, which are persisted elsewhere; persist then does nothing.
	 * Loaded rows always persist.
	 */
	private final boolean _shouldPersist;

	/**
	 * Provides the {@link Dao} instance to operate on {@link UnversionedReference}s
	 *
	 * @return {@link Dao}
	 * @throws SQLException
	 */
	public static Dao<UnversionedReference, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}

		return _dao;
	}

	/**
	 * ORMLite constructor
	 */
	UnversionedReference()
	{
		// A loaded row already matches the database, so it starts persisted.
		_persisted.set(true);
		_shouldPersist = true;
	}

	/**
	 * The UnversionedReference constructor
	 *
	 * @param entityId
	 * @param currentVersion
	 */
	public UnversionedReference(final String entityId, final T currentVersion)
	{
		_id = entityId;
		_currentVersion = currentVersion;
		// Current and latest start equal, so canUpdate stays false until setLatest supplies a
		// different version.
		_latestVersion = currentVersion;
		_tryAutoUpdate = false;
		_forceAutoUpdate = false;
		_tryAutoVisibilityUpdate = false;

		// This must come after _currentVersion is assigned, since it inspects it.
		_shouldPersist = assignShouldPersist();

		// Both versions are complete objects here, so the lazy reload in the getters is skipped.
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}

	private boolean assignShouldPersist()
	{
		//Collection searches persist separately so should be excluded from here
		return !(_currentVersion instanceof Collection) || !((Collection) _currentVersion).isSearch();
	}

	/**
	 * Provides the entity id
	 *
	 * @return
	 */
	public String getEntityId()
	{
		_readLock.lock();
		try
		{
			return _id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Provides the current version of the entity or null if one is not set.
	 *
	 * @return {@link Entity} the most recent version that has been fully downloaded.
	 */
	public T getCurrent()
	{
		// Locking the flag makes concurrent first callers wait for the one query instead of
		// returning the id-only object. The flag is set before the query, so a failed query is
		// logged once and the id-only object is kept.
		synchronized (_hasLoadedCurrent)
		{
			// Load the current version lazily. NOTE: _currentVersion is always non-null unless
			// we are in an intermediate state.
			if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null)
			{
				try
				{
					@SuppressWarnings({ "unchecked" })
					final T newVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
					_currentVersion = newVersion;
				}
				catch (final SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
				}
			}
		}

		_readLock.lock();
		try
		{
			return _currentVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Provides the most recent version of the entity, or null if one is not set
	 *
	 * @return {@link Entity} the most recent version that we know about. If the entity is not currently fully downloaded, this object will be
	 *         a shell instance.
	 */
	public T getLatest()
	{
		// This is the same lazy reload as getCurrent, under its own lock.
		synchronized (_hasLoadedLatest)
		{
				// Load the latest version lazily. NOTE: _latestVersion is always non-null unless
				// we are in an intermediate state.
				if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null)
				{
						try
						{
								@SuppressWarnings({ "unchecked" })
								final T newVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
								_latestVersion = newVersion;
						}
						catch (final SQLException e)
						{
								DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
						}
				}
		}

		_readLock.lock();
		try
		{
				return _latestVersion;
		}
		finally
		{
				_readLock.unlock();
		}
	}

	/**
	 * Provides a flag to tell if an entity should be downloaded automatically when possible.
	 *
	 * @return boolean true iff an attempt to download the content should be made
	 */
	public boolean shouldTryAutoUpdate()
	{
		_readLock.lock();
		try
		{
			return _tryAutoUpdate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sets the {@code tryAutoUpdate} flag for the {@link UnversionedReference}.
	 *
	 * @param shouldTryAutoUpdate
	 *            this is true iff the related version of the collection shell should be downloaded
	 */
	public void setTryAutoUpdate(final boolean shouldTryAutoUpdate)
	{
		_writeLock.lock();
		_tryAutoUpdate = shouldTryAutoUpdate;
		// Clearing the flag makes the next persist write the change; this setter does not persist
		// by itself.
		_persisted.set(false);
		_writeLock.unlock();
	}

	/**
	 * Provides the forceAutoUpdate flag. If true, the entity has been marked to be auto-updated even when blocked by conditional auto-update rules.
	 *
	 * @return {@link Boolean}
	 */
	public boolean shouldForceAutoUpdate()
	{
		_readLock.lock();
		try
		{
			return _forceAutoUpdate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sets the {@code forceAutoUpdate} flag for the {@link UnversionedReference}. If true, the entity will be auto-updated even when System Settings
	 * rules would otherwise prohibit an auto-update.
	 *
	 * @param shouldForceAutoUpdate
	 *            this is true iff the related version of the collection shell will be downloaded regardless of settings
	 */
	public void setForceAutoUpdate(final boolean shouldForceAutoUpdate)
	{
		//Only set force auto-update if the current version is not the side loaded cache.
		@SuppressWarnings("unchecked") final T current = getCurrent();
		// A sideloaded current version never receives the flag; a null current version is allowed.
		if (current == null || !current.isSideloaded())
		{
			_writeLock.lock();
			_forceAutoUpdate = shouldForceAutoUpdate;
			_persisted.set(false);
			_writeLock.unlock();
		}
	}

	/**
	 * Provides a flag to tell if a {@link Collection} should have a visibility check should be downloaded automatically when possible.
	 *
	 * @return boolean true iff an attempt to download the content should be made
	 */
	public boolean shouldTryAutoVisibilityUpdate()
	{
		_readLock.lock();
		try
		{
			return _tryAutoVisibilityUpdate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sets whether a visibility check for {@link UnversionedReference} should be done.
	 *
	 * @param shouldTryAutoVisibilityUpdate
	 *            this is true iff the related visibility check of the collection shell should be done
	 */
	public void setTryAutoVisibilityUpdate(final boolean shouldTryAutoVisibilityUpdate)
	{
		_writeLock.lock();
		_tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
		_persisted.set(false);
		_writeLock.unlock();
	}

	/**
	 * Provides a signal dispatched when properties of this reference change.
	 *
	 * @return the {@link SignalFactory.SignalImpl} that describes changes to this {@link UnversionedReference}
	 */
	public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * @return boolean whether there is a newer version available for download.
	 */
	public boolean canUpdate()
	{
		// True whenever getCurrent and getLatest are unequal by equals.
		return !getCurrent().equals(getLatest());
	}

	/**
	 * Provides the timestamp, expressed in millis since the epoch, identifying when the collection visibility should be rechecked. A value of -1
	 * indicates that the current visibility state should be preserved indefinitely, while any other value dictates that the content's visibility may
	 * expire as the visibilty rules established when the content's pin state was set or last updated may expire as of the timestamp supplied.
	 *
	 * @return the timestamp, in millis, when content availability may expire
	 */
	public long getVisibilityExpireTimestamp()
	{
		_readLock.lock();

		try
		{
			return _visibilityExpireTimestamp;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Updates the most recently received version of the shell to be the current shell.
	 *
	 * @param userAcknowledged
	 */
	public void update(final boolean userAcknowledged)
	{

		// Without user acknowledgement, a collection is switched only when its pin state is NONE.
		// Other entity types always proceed.
		if (userAcknowledged || (!(_currentVersion instanceof Collection) || ((FilteredCollection) _currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)))
		{
			_writeLock.lock();
			try
			{
				if (canUpdate())
				{
					final T oldValue = _currentVersion;
					_currentVersion = _latestVersion;
					_persisted.set(false);
					// Listeners are notified while the write lock is still held, after current
					// already points at the latest version.
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));

					// _persisted was cleared above, so the queued write is not skipped.
					backgroundPersist();
				}
			}
			finally
			{
				_writeLock.unlock();
			}
		}
	}

	/**
	 * Sets the latest version of the shell.
	 *
	 * @param latest
	 *            the new latest version
	 */
	@SuppressWarnings("unchecked")
	public void setLatest(T latest)
	{
		_writeLock.lock();
		try
		{
			// Proceeds only when the incoming version differs from the stored latest by equals or
			// by self href. Otherwise nothing changes and nothing is dispatched.
			final boolean newHref = !latest.equals(getLatest()) || !(latest.getSelfHref() == null ? getLatest().getSelfHref() == null
					: latest.getSelfHref().equals(getLatest().getSelfHref()));
			if (newHref)
			{
				final T oldValue = getLatest();
				_latestVersion = latest;
				_persisted.set(false);

				// A complete version replacing a shell current version becomes current at once,
				// without an update step.
				if (!getLatest().isShell() && getCurrent().isShell())
				{
					final T oldCurrent = _currentVersion;
					_currentVersion = _latestVersion;
					setUpdateCompleted();
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldCurrent, _currentVersion));
				}
				else if (_tryAutoVisibilityUpdate || _tryAutoUpdate || _forceAutoUpdate)
				{
					// The auto flags are cleared first; update(true) then promotes latest to
					// current and skips the pin-state check. The write lock is reentrant, so
					// update can take it again.
					setUpdateCompleted();
					update(true);
				}
				else
				{
					// Otherwise only latestVersion changes; current stays until update is called.
					_changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion));
				}
				backgroundPersist();
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Sets the timestamp, expressed in millis since the epoch, identifying when the collection visibility should be rechecked. A value of -1
	 * indicates that the current visibility state should be preserved indefinitely, while any other value dictates that the content's visibility may
	 * expire as the visibilty rules established when the content's pin state was set or last updated may expire as of the timestamp supplied.
	 */
	public void setVisibilityExpireTimestamp(long expireTimestamp)
	{
		_writeLock.lock();
		_visibilityExpireTimestamp = expireTimestamp;
		_writeLock.unlock();
	}

	/**
	 * Provides the operation used to check for an updated version of the shell.
	 *
	 * @return {@link EntityUpdateCheckOperation} for the UnversionedReference or null if one is not available.
	 */
	public EntityUpdateCheckOperation checkForUpdate()
	{
		//Default visibility rechecks to false
		return checkForUpdate(false, false);

	}

	/**
	 * Provides the operation used to check for an updated version of the shell, optionally signaling that a top level collection should be
	 * visibility checked along with its updates.
	 *
	 * @param isTopLevelCollection
	 *            boolean, if true, indicates that a visibility check for the top level layout should be launched by the version check operation
	 * @param forceVisibilityCheck
	 *            only valid for collections, indicates whether the operation should ignore its local state when performing the visibility check.
	 * @return {@link EntityUpdateCheckOperation} for the UnversionedReference or null if one is not available.
	 */
	public EntityUpdateCheckOperation checkForUpdate(final boolean isTopLevelCollection, final boolean forceVisibilityCheck)
	{
		// Reuses the running state-changing operation when it is an update check. Otherwise it
		// creates one matched to the current entity's type and starts it on _executor.
		synchronized (_updateCheckLock)
		{
			final EntityUpdateCheckOperation operation;
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof EntityUpdateCheckOperation)
			{
				operation = (EntityUpdateCheckOperation) op;
			}
			else
			{
				if (getCurrent() instanceof Publication)
				{
					op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>) this);
				}
				else if (getCurrent() instanceof FilteredCollection)
				{
					op = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>) this,
							isTopLevelCollection, forceVisibilityCheck);
				}
				else
				{
					op = _operationFactory.createEntityUpdateCheckOperation((UnversionedReference<Entity>) this);
				}

				try
				{
					op.start(_executor);
				}
				catch (final Operation.DoubleStartException e)
				{
					// The operation was just created, so a double start is unexpected. It is
					// logged and the operation is still returned.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				operation = (EntityUpdateCheckOperation) op;
			}
			return operation;
		}
	}

	/**
	 * Checks for the visibility of this entity.
	 *
	 * @return {@link EntityUpdateCheckOperation} for the UnversionedReference or null if one is not available.
	 */
	public EntityUpdateCheckOperation checkForVisibility()
	{
		synchronized (_updateCheckLock)
		{
			final EntityUpdateCheckOperation operation;
			// Only filtered collections have visibility checks; any other entity yields null.
			if (getCurrent() instanceof FilteredCollection)
			{
				final Operation op = getOrCreateCollectionVisibilityCheckOperation();
				// resume is called whether the operation was found running or freshly created.
				op.resume();
				operation = (EntityUpdateCheckOperation) op;
			}
			else
			{
				operation = null;
			}

			return operation;
		}
	}

	/**
	 * Returns a running update check operation if there is one, otherwise creates a visibility check operation.
	 *
	 * @return {@link EntityUpdateCheckOperation} - Existing or created visibility check operation.
	 */
	private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation()
	{
		synchronized (_updateCheckLock)
		{
			EntityUpdateCheckOperation operation = null;
			final Map<String, Operation<?>> operations = getCurrentOperations();
			// Takes the first update-check operation among the current operations. If there is
			// none, a visibility check is created but not started here.
			for (final Operation<?> candidate : operations.values())
			{
				if (candidate instanceof EntityUpdateCheckOperation)
				{
					operation = (EntityUpdateCheckOperation) candidate;
						break;
				}
			}

			if (operation == null)
			{
				operation = _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>) this);
			}

			return operation;
		}
	}

	/**
	 * Called when the entity's most recent update operation completes, regardless of result.
	 */
	public void setUpdateCompleted()
	{
		_writeLock.lock();
		try
		{
			// Each flag is cleared and signalled only if it was set. The visibility flag is not a
			// stored column, so it is cleared without a signal or a change to _persisted.
			if (_tryAutoUpdate)
			{
				_tryAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate));
				_persisted.set(false);
			}
			if (_forceAutoUpdate)
			{
				_forceAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate));
				_persisted.set(false);
			}
			if (_tryAutoVisibilityUpdate)
			{
				_tryAutoVisibilityUpdate = false;
			}
		}
		finally
		{
			_writeLock.unlock();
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
		_hasPostConstructed = true;
		// The signal must exist before anything dispatches on it, so it is created first.
		_changedSignal = _signalFactory.createSignal();

		// Puts this instance into the Dao's object cache under its entity id. A failure is only
		// logged.
		try
		{
			((ModelObjectCache) getDao().getObjectCache()).silentPut(UnversionedReference.class, this.getEntityId(), this);
		}
		catch (final SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
		}

		// A loaded row is already marked persisted, so only a newly built reference is actually
		// written here.
		backgroundPersist();
	}

	public void persist() throws SQLException
	{
		// Search collections skip persistence entirely.
		if (_shouldPersist)
		{
			_readLock.lock();
			try
			{
				// getAndSet lets only one caller write per change, and _unpersisted blocks writing
				// altogether.
				if (!_persisted.getAndSet(true) && !_unpersisted.get())
				{
					synchronized (DATABASE_LOCK)
					{
						try
						{
							getDao().createOrUpdate(this);
						}
						catch (final SQLException e)
						{
							_persisted.set(false);
							throw e;
						}
					}
					DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", this.getClass().getSimpleName(), this._id, Integer.toHexString(hashCode()));
				}
			}
			finally
			{
				_readLock.unlock();
			}
		}
	}

	public void backgroundPersist()
	{
		// The write runs on the injected executor. SQL failures are logged, not propagated.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					persist();
				}
				catch (final SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
				}
			}
		});
	}

	public Map<String, Operation<?>> getCurrentOperations()
	{
		return _operationOwnerDelegate.getCurrentOperations();
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation)
	{
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation)
	{
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		return _operationOwnerDelegate.validateKey(key);
	}
}
