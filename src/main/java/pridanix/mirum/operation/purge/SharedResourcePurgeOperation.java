/*
 * Deletes a shared resource's files from disk and records the matching download state. doWork sets
 * PURGE_IN_PROGRESS and persists it, then removes the temp root followed by the final root,
 * totalling the bytes removed. A clean run ends in NOTHING, and an Exception during deletion ends
 * in DOWNLOAD_INITIATED; the finally block persists whichever state was set. As with the
 * collection purge, the setter takes only the inherited _key and there is no parsed flag to clear.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation
{

    /**
     * Byte total from the last doWork. It starts at 0 and is returned by getBytesPurged.
     */
    private long _bytesPurged = 0;
    @Inject
    FileUtils _fileUtils;

    private final SharedResource _sharedResource;

    public SharedResourcePurgeOperation(final SharedResource sharedResource)
    {
        super(true);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        checkForInterruption();

        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        // Persisted before deleting, so a failure partway leaves PURGE_IN_PROGRESS on record
        // instead of a downloaded state.
        _sharedResource.persist();

        try
        {
            final File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // Assignment, not +=, starts the total from the temp root; for example, 100 bytes
                // here plus 900 from the final root gives 1000.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();
            final File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        }
        catch (final Exception e)
        {
            // Some files may already be gone, so the resource is marked DOWNLOAD_INITIATED rather
            // than NOTHING; _bytesPurged keeps the partial sum.
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            // Always runs, so a non-Exception Throwable that escapes the catch still saves
            // PURGE_IN_PROGRESS.
            _sharedResource.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged()
    {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription()
    {
        return _sharedResource.getId();
    }
}
