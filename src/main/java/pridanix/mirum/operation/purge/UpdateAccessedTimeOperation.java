/*
 * Sets a new last-accessed time on any Purgeable and persists it, logging the type, time and id
 * first; the thread description is the purgeable's id.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.operation.Operation;

public class UpdateAccessedTimeOperation extends Operation<Void>
{

    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(final Purgeable purgeable, final long lastAccessedTime)
    {
        super( true );
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId()
        );
        // The inherited _key is passed to the setter, as with every state change in this package,
        // and persist follows so the new time is stored.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription()
    {
        return _purgeable.getId();
    }
}
