/*
 * Builds its views in code: a URL field, a horizontal progress bar, a status line and a row of
 * four buttons. Start parses the URL, drops any earlier task and asks the download manager for a
 * new one that writes a ".part" file next to its final file in the cache folder, then starts it.
 * The other buttons act only when a task exists and show the status it reports right after the
 * call. _task is the state shared by the buttons, startDownload and onDestroy, and releaseTask is
 * the only place that clears it. Download callbacks reach the views only through posts to the UI
 * thread.
 */
package pridanix.mirum.placeholder;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.downloadmanager.DpsDownloadTaskStatus;
import pridanix.mirum.downloadmanager.IDpsDownloadTaskResponse;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Development screen that drives one download through the DpsDownloadManager: enter a URL, then
 * start, pause, resume or cancel it and watch its progress. The file goes to the app's cache
 * folder.
 */
public class TestDpsDownloadTaskFragment extends Fragment
{
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DpsDownloadManager _downloadManager;

    private EditText _urlInput;
    private TextView _statusText;
    private ProgressBar _progressBar;
    /**
     * The single download the buttons act on; null before the first valid Start and after
     * releaseTask.
     */
    private DpsDownloadTask _task = null;

    /**
     * Created by TestActivity with the no-argument constructor, so it injects itself.
     */
    public TestDpsDownloadTaskFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        _urlInput = new EditText(getActivity());
        _urlInput.setHint("http://");
        _urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(_urlInput);

        // The horizontal style gives a determinate bar whose maximum stays at the default of 100,
        // so onTaskProgress can set a whole percentage directly.
        _progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(_progressBar);

        _statusText = new TextView(getActivity());
        layout.addView(_statusText);

        final LinearLayout buttons = new LinearLayout(getActivity());
        buttons.addView(createButton("Start", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDownload();
            }
        }));
        buttons.addView(createButton("Pause", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_task != null)
                {
                    _task.pause();
                    // The status is read right after the call, so it shows whatever state the task
                    // reports at that moment, not a later one.
                    showStatus(_task.getStatus().toString());
                }
            }
        }));
        buttons.addView(createButton("Resume", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_task != null)
                {
                    _task.resume();
                    showStatus(_task.getStatus().toString());
                }
            }
        }));
        buttons.addView(createButton("Cancel", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_task != null)
                {
                    _task.cancel();
                    showStatus(_task.getStatus().toString());
                }
            }
        }));
        layout.addView(buttons);
        return layout;
    }

    @Override
    public void onDestroy()
    {
        // The download keeps running for other holders of its runnable; this screen stops listening.
        releaseTask();
        super.onDestroy();
    }

    private Button createButton(String label, View.OnClickListener listener)
    {
        final Button button = new Button(getActivity());
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private void startDownload()
    {
        final URL url;
        try
        {
            url = new URL(_urlInput.getText().toString().trim());
        }
        catch (MalformedURLException e)
        {
            showStatus("Invalid URL: " + e.getMessage());
            return;
        }

        // Only one task is held at a time: the earlier one is released before _task is replaced.
        releaseTask();
        final File cacheDir = getActivity().getCacheDir();
        // Fixed file names, so every download started here targets the same two paths in the cache
        // folder.
        final File destination = new File(cacheDir, "test_download");
        final File temp = new File(cacheDir, "test_download.part");
        _progressBar.setProgress(0);

        _task = _downloadManager.createDownload(url, temp, destination, null, null, new IDpsDownloadTaskResponse()
        {
            @Override
            public void onTaskStarted(DpsDownloadTask task)
            {
                showStatus("Downloading " + url);
            }

            @Override
            public void onTaskProgress(DpsDownloadTask task, final long totalDownloaded, final long totalExpected)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips the update when the expected size is not positive, which also
                        // avoids dividing by zero. Multiplying before dividing, in long, keeps the
                        // percentage exact: 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
                        if (totalExpected > 0)
                        {
                            _progressBar.setProgress((int) (totalDownloaded * 100 / totalExpected));
                        }
                    }
                });
            }

            @Override
            public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus taskStatus, Throwable exception)
            {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Test download done: %s", taskStatus);
                if (exception != null)
                {
                    showStatus(taskStatus + ": " + exception.getMessage());
                }
                else
                {
                    // Reports the final file's path and its size on disk once the task is done.
                    showStatus(taskStatus + ": " + task.getDownloadToFile().getAbsolutePath()
                            + " (" + task.getDownloadToFile().length() + " bytes)");
                }
            }
        });

        // _task is assigned before start, so the buttons already reach this task while it runs.
        _task.start();
    }

    /**
     * Safe to call repeatedly: a second call finds _task null and does nothing.
     */
    private void releaseTask()
    {
        if (_task != null)
        {
            _task.release();
            _task = null;
        }
    }

    /**
     * Callbacks come from the download threads, so the text is set on the UI thread.
     */
    private void showStatus(final String status)
    {
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _statusText.setText(status);
            }
        });
    }
}
