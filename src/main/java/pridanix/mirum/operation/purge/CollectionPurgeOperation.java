/*
 * Deletes a filtered collection's files from disk and keeps its persisted download state
 * consistent with them. doWork first marks the collection PURGE_IN_PROGRESS and persists it, then
 * deletes the temp root and the final root, adding up the bytes freed. Success sets NOTHING, while
 * an Exception sets DOWNLOAD_INITIATED, and the state is persisted in both cases. Unlike the
 * article purge, no parsed flag is reset, and the setter takes only the inherited _key.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class CollectionPurgeOperation extends AbstractPurgeOperation
{

    /**
     * Bytes freed by the last doWork. It is 0 until a root is deleted, and getBytesPurged returns
     * it.
     */
    private long _bytesPurged = 0;
    @Inject
    FileUtils _fileUtils;

    private final FilteredCollection _collection;

    public CollectionPurgeOperation(final FilteredCollection collection)
    {
        super(true);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        checkForInterruption();

        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        // Saved before any delete, so an interrupted purge is stored as PURGE_IN_PROGRESS rather
        // than as downloaded.
        _collection.persist();

        try
        {
            final File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // Plain assignment starts the total from the temp root; for example, 500 bytes
                // here and 2000 from the final root give 2500.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();
            final File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        }
        catch (final Exception e)
        {
            // Deletion may have stopped partway, so the collection goes back to DOWNLOAD_INITIATED
            // rather than NOTHING; the byte count keeps whatever was added before the error.
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            // Runs on every exit. An Error or other non-Exception Throwable bypasses the catch, so
            // PURGE_IN_PROGRESS is what gets saved then.
            _collection.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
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
        return _collection.getId();
    }
}
