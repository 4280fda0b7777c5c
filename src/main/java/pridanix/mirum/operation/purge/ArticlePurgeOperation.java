/*
 * Deletes an article's downloaded files and keeps its persisted download state in step with the
 * disk. doWork marks the article PURGE_IN_PROGRESS and unparsed and persists that before any
 * delete. It then removes the temp root and the final root, summing the bytes freed. On success
 * the state becomes NOTHING; if an Exception is thrown it becomes DOWNLOAD_INITIATED, and either
 * way it is persisted again. The inherited _key is passed to every state setter.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class ArticlePurgeOperation extends AbstractPurgeOperation
{

    /**
     * Holds the bytes freed by the last doWork. It stays 0 until a root is deleted, and
     * getBytesPurged reads it.
     */
    private long _bytesPurged = 0;
    @Inject
    FileUtils _fileUtils;

    private final Article _article;

    public ArticlePurgeOperation(final Article article)
    {
        super(true);
        _article = article;
    }

    @Override
    Purgeable getPurgeable()
    {
        return _article;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());
        checkForInterruption();

        _article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
        _article.setParsed(_key, this, false);
        // Persisted before deleting, so a crash mid-delete leaves the stored state as
        // PURGE_IN_PROGRESS rather than fully downloaded.
        _article.persist();

        try
        {
            final File tempRoot = _article.getTempRoot();
            if (tempRoot != null && tempRoot.exists())
            {
                // Assigns rather than adds, so the temp root's bytes start the count; for example,
                // 300 bytes here plus 1200 from the root below gives 1500.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            checkForInterruption();
            final File destRoot = _article.getRoot();
            if (destRoot != null && destRoot.exists())
            {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }
            _article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
        }
        catch (final Exception e)
        {
            // Files may be partly deleted at this point, so the article falls back to
            // DOWNLOAD_INITIATED instead of NOTHING; _bytesPurged keeps what was summed before the
            // failure.
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally
        {
            // In finally so the state is saved on every exit; a Throwable that is not an Exception
            // skips the catch and leaves PURGE_IN_PROGRESS to be saved.
            _article.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());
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
        return _article.getId();
    }
}
