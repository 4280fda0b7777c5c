/*
 * Builds a DpsDownloadRunnable from the manager and the download arguments; DpsDownloadManager
 * calls it only when no runnable exists yet for the destination path.
 */
package pridanix.mirum.downloadmanager;

import pridanix.mirum.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory
{
    @Inject
    public DpsDownloadRunnableFactory()
    {
    }

    public DpsDownloadRunnable createRunnable(
            DpsDownloadManager downloadManager,
            URL from,
            File temp,
            File destination,
            String md5,
            List<NameValuePair> headers)
    {
        return new DpsDownloadRunnable(downloadManager, from, temp, destination, md5, headers);
    }
}
