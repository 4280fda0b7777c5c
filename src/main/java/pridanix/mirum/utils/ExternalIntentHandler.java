package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.articlemodel.parser.OverlayType;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler
{

    @Inject AnalyticsTracker _tracker;

    @Inject
    public ExternalIntentHandler()
    {
        // Injects its own fields during construction, so MainApplication and its graph must exist
        // before any instance is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // Helpers

    /**
     * Creates and starts an intent to perform the provided Uri, and
     * tracks http urls in analytics as opened in the device browser
     *
     * @param uri         The Uri to resolve
     * @param overlayName Name of the overlay, if any.
     * @param overlayType Type of file that overlay contains, if any.
     *
     * @return A boolean signifying whether a navigation occurred.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType)
    {
        // Tracked before the attempt, so the click is recorded even when no activity handles the
        // URI.
        if (UriUtils.isHttpUri(uri))
        {
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }
        return handleUri(uri);
    }

    /**
     * Creates and starts an intent to perform the provided Uri.
     *
     * @param uri The Uri to resolve
     *
     * @return A boolean signifying whether a navigation occurred.
     */
    public boolean handleUri(final Uri uri)
    {
        boolean handled = false;
        final String mimeType = UriUtils.getMimeType(uri);

        // Try to handle html-like URIs using the devices builtin Chrome app, or the default browser.
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            final Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, mimeType);
            // An explicit component resolves only if that exact activity is installed. Otherwise
            // handleIntent returns false.
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            final Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
            builtinIntent.setDataAndType(uri, mimeType);
            builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // The || short-circuits, so the builtin browser is tried only when Chrome could not be
            // resolved.
            if (handleIntent(chromeIntent) || handleIntent(builtinIntent))
            {
                handled = true;
            }
        }
        else
        {
            final Intent defaultIntent = new Intent();
            defaultIntent.setAction(android.content.Intent.ACTION_VIEW);

            // File URIs carry their MIME type so an app can be chosen by content. setData on other
            // URIs leaves the type unset.
            if (UriUtils.isFileUri(uri))
            {
                defaultIntent.setDataAndType(uri, mimeType);
            }
            else
            {
                defaultIntent.setData(uri);
            }

            if (handleIntent(defaultIntent))
            {
                handled = true;
            }
        }

        if (!handled)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return handled;
    }

    /**
     * Starts the passed intent based on current context.
     *
     * @param intent Intent to be started
     *
     * @return A boolean signifying whether a navigation occurred.
     */
    public boolean handleIntent(Intent intent)
    {
        boolean handled = false;

        // Starts from the current activity rather than the application context. Returns false when
        // no activity is registered.
        final Context context = MainApplication.getCurrentActivity();
        if (context == null)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        }
        else
        {
            handled = handleIntent(intent, context);
        }

        return handled;
    }

    private boolean handleIntent(Intent intent, Context context)
    {
        boolean handled = false;

        // Resolving first turns the no-handler case into a logged false return instead of an
        // exception.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos != null && !infos.isEmpty())
        {
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            // Counts as handled once resolution succeeded, even if startActivity then threw.
            handled = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return handled;
    }
}
