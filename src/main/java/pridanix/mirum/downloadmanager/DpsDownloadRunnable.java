package pridanix.mirum.downloadmanager;

import pridanix.mirum.MainApplication;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NameValuePair;

import android.util.Base64;

import com.google.common.io.Files;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Downloads one URL to one destination file for every task attached to it. The body is written to
 * the temp file, checked against the md5 (when one is given) and then moved to the destination.
 * The runnable is submitted to the manager's pool while at least one attached task is
 * DOWNLOADING; it is stopped when none is, and a later start downloads the file again from the
 * beginning. Only a finished download (success or failure) is reported to the tasks.
 */
public class DpsDownloadRunnable implements Runnable
{
    private static final int BUFFER_SIZE = 16 * 1024;

    @Inject
    HttpUtils _httpUtils;

    private final DpsDownloadManager _downloadManager;
    private final URL _from;
    private final File _temp;
    private final File _destination;
    private final String _md5;
    private final List<NameValuePair> _headers;

    private final Set<DpsDownloadTask> _tasks = new LinkedHashSet<DpsDownloadTask>();
    /**
     * Serializes runs, so a stopped run that is still unwinding never writes the temp file at the
     * same time as the next one.
     */
    private final Object _ioLock = new Object();
    /**
     * Counts submissions and stops. A run keeps going only while the count it started with is
     * still current.
     */
    private int _generation = 0;
    private boolean _submitted = false;

    public DpsDownloadRunnable(
            DpsDownloadManager downloadManager,
            URL from,
            File temp,
            File destination,
            String md5,
            List<NameValuePair> headers)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _downloadManager = downloadManager;
        _from = from;
        _temp = temp;
        _destination = destination;
        _md5 = md5;
        _headers = headers;
    }

    public File getDownloadToFile()
    {
        return _destination;
    }

    synchronized void attachTask(DpsDownloadTask task)
    {
        _tasks.add(task);
    }

    /**
     * A runnable nobody listens to any more stops downloading.
     */
    void detachTask(DpsDownloadTask task)
    {
        synchronized (this)
        {
            _tasks.remove(task);
        }
        stopIfUnwanted(false);
    }

    void start(DpsDownloadTask task)
    {
        submitIfIdle();
    }

    void resume(DpsDownloadTask task)
    {
        submitIfIdle();
    }

    void pause(DpsDownloadTask task)
    {
        stopIfUnwanted(false);
    }

    void cancel(DpsDownloadTask task)
    {
        stopIfUnwanted(true);
    }

    private void submitIfIdle()
    {
        synchronized (this)
        {
            if (_submitted)
            {
                return;
            }
            _submitted = true;
            _generation++;
        }
        _downloadManager.resumeTaskRunnable(this);
    }

    /**
     * Stops the download when no attached task is DOWNLOADING. With cancel, and when no attached
     * task is PAUSED either, the manager also forgets the runnable, so the next download of the
     * file starts with a new one.
     */
    private void stopIfUnwanted(boolean cancel)
    {
        boolean forget = cancel;
        synchronized (this)
        {
            for (DpsDownloadTask task : _tasks)
            {
                DpsDownloadTaskStatus status = task.getStatus();
                if (status == DpsDownloadTaskStatus.DOWNLOADING)
                {
                    return;
                }
                if (status == DpsDownloadTaskStatus.PAUSED)
                {
                    forget = false;
                }
            }
            if (!_submitted && !forget)
            {
                return;
            }
            _submitted = false;
            _generation++;
        }
        if (forget)
        {
            _downloadManager.cancelTaskRunnable(this);
        }
        else
        {
            _downloadManager.stopTaskRunnable(this);
        }
    }

    private synchronized boolean isCurrent(int generation)
    {
        return _submitted && generation == _generation;
    }

    @Override
    public void run()
    {
        final int generation;
        synchronized (this)
        {
            generation = _generation;
        }
        for (DpsDownloadTask task : copyTasks())
        {
            task.onTaskRunnableStarted();
        }

        DpsDownloadTaskStatus result;
        Throwable error = null;
        synchronized (_ioLock)
        {
            try
            {
                result = download(generation) ? DpsDownloadTaskStatus.SUCCEEDED : null;
            }
            catch (Exception e)
            {
                result = isCurrent(generation) ? DpsDownloadTaskStatus.FAILED : null;
                error = e;
            }
        }

        synchronized (this)
        {
            if (generation != _generation)
            {
                // Stopped by a pause or cancel; whoever resumes submits a new run.
                return;
            }
            _submitted = false;
        }
        if (result == null)
        {
            return;
        }
        if (error != null)
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, error, "Download of %s failed", _from);
        }
        for (DpsDownloadTask task : copyTasks())
        {
            task.onTaskRunnableDone(result, error);
        }
    }

    private synchronized List<DpsDownloadTask> copyTasks()
    {
        return new ArrayList<DpsDownloadTask>(_tasks);
    }

    /**
     * @return true when the file is in place, false when the run was stopped
     */
    private boolean download(int generation) throws IOException, DistributionException
    {
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_from);
        if (_headers != null)
        {
            for (NameValuePair header : _headers)
            {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
        ResponseBody body = response.body();
        try
        {
            if (!response.isSuccessful())
            {
                ViewerExceptionCode code = response.code() == 404 ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE;
                throw new DistributionException(code, "Download failed. ", null, _from, response.code());
            }
            final long expected = body.contentLength();
            final File tempParent = _temp.getParentFile();
            // Another download may create the same folder meanwhile.
            if (tempParent != null && !tempParent.mkdirs() && !tempParent.isDirectory())
            {
                throw new IOException("Cannot create " + tempParent);
            }

            long total = 0;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(_temp);
            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    if (!isCurrent(generation))
                    {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    total += read;
                    for (DpsDownloadTask task : copyTasks())
                    {
                        task.onTaskRunnableProgress(total, expected);
                    }
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            body.close();
        }

        if (_md5 != null && !isMd5Valid(_temp, _md5))
        {
            deleteTemp();
            throw new DistributionException(ViewerExceptionCode.INVALID_MD5, "Downloaded file does not match its md5. ", null, _from, 200);
        }

        final File destParent = _destination.getParentFile();
        if (destParent != null && !destParent.mkdirs() && !destParent.isDirectory())
        {
            throw new IOException("Cannot create " + destParent);
        }
        // The temp root is in the cache dir and the destination usually on external storage, so
        // this copies when a rename is not possible.
        Files.move(_temp, _destination);
        return true;
    }

    private void deleteTemp()
    {
        if (_temp.exists() && !_temp.delete())
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Could not delete %s", _temp);
        }
    }

    /**
     * Checks a file against an md5 given either as hex digits or in Base64.
     */
    public static boolean isMd5Valid(File file, String md5) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                digest.update(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
        {
            hex.append(String.format("%02x", b & 0xff));
        }
        String expected = md5.trim();
        return expected.equalsIgnoreCase(hex.toString()) || expected.equals(Base64.encodeToString(hash, Base64.NO_WRAP));
    }
}
