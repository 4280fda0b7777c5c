/*
 * Base for operations that delete a Purgeable's files from disk and report how many bytes they
 * freed; every subclass instance can be cancelled and reports OperationProgress.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.model.Purgeable;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress>
{


    protected AbstractPurgeOperation(final boolean isStateChanging)
    {
        super(isStateChanging);
        _isCancelable = true;
    }

    /**
     * @return The number of bytes that were purged.
     */
    abstract long getBytesPurged();

    abstract Purgeable getPurgeable();
}
