package pridanix.mirum.webview;

import pridanix.mirum.collectionview.CollectionActivity;

import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl
{
    private final CollectionActivity _collectionActivity;

    public DpsCordovaInterfaceImpl(CollectionActivity activity)
    {
        // A cached pool creates threads on demand and reuses idle ones.
        this(activity, Executors.newCachedThreadPool());
    }

    public DpsCordovaInterfaceImpl(CollectionActivity activity, ExecutorService threadPool)
    {
        super(activity, threadPool);
        _collectionActivity = activity;
    }

    /**
     * Override this method to redirect the Intent through the CollectionActivity so the sub-Activity
     * result gets delivered back to the CollectionActivity.
     *
     * @param command
     *            The command object
     * @param intent
     *            The intent to start
     * @param requestCode
     *            The request code that is passed to Cordova Activity
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
    {
        // The callback is set before launching so the result reaches this plugin. If launching
        // throws, it is cleared again so a later result is not delivered to it, and the exception
        // still propagates.
        setActivityResultCallback(command);
        try
        {
            _collectionActivity.startActivityForResult(this, intent, requestCode, null);
        }
        catch (RuntimeException e) // Bad action
        {
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public Object onMessage(String id, Object data)
    {
        // Always returns null.
        return null; // unused
    }
}
