/*
 * Drives ExternalIntentHandler.handleUri against Robolectric's package manager, registering
 * browsers between calls to see which activity receives a local HTML page. The html MIME mapping
 * is added first because the browser filters match on text/html. Each successful call is checked
 * through the activity's next started intent. A link that no activity takes returns false and
 * starts nothing.
 */
package pridanix.mirum.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import pridanix.mirum.MainApplication;
import pridanix.mirum.placeholder.TestActivity;

/**
 * Where ExternalIntentHandler sends a link: local HTML pages to Chrome, else the built-in
 * browser; nowhere when no app takes it (ReadPdfArticleTest hands a mail link to its app).
 */
@RunWith( RobolectricTestRunner.class )
public class ExternalIntentHandlerTest
{
    @Test
    public void linksGoToTheAppThatTakesThem() throws Exception
    {
        final TestActivity activity = Robolectric.buildActivity( TestActivity.class ).setup().get();
        final ExternalIntentHandler handler = MainApplication.getApplication().getApplicationGraph().get( ExternalIntentHandler.class );
        final ShadowPackageManager packageManager = shadowOf( activity.getPackageManager() );
        // Robolectric's MimeTypeMap knows no extensions by default, so without this mapping the
        // page would get no type to match against the filters.
        shadowOf( MimeTypeMap.getSingleton() ).addExtensionMimeTypeMapping( "html", "text/html" );

        final Uri page = Uri.parse( "file:///sdcard/harbour/index.html" );
        // No activity handles the page yet, so the handler reports false.
        assertFalse( handler.handleUri( page ) );
        installBrowser( packageManager, new ComponentName( "com.android.browser", "com.android.browser.BrowserActivity" ) );
        assertTrue( handler.handleUri( page ) );
        assertPageOpenedBy( shadowOf( activity ).getNextStartedActivity(), page, "com.android.browser.BrowserActivity" );
        // Once both browsers are installed, the second package wins over the built-in one.
        installBrowser( packageManager, new ComponentName( "com.android.chrome", "com.android.chrome.Main" ) );
        assertTrue( handler.handleUri( page ) );
        assertPageOpenedBy( shadowOf( activity ).getNextStartedActivity(), page, "com.android.chrome.Main" );

        final Uri mail = Uri.parse( "mailto:desk@example.com" );
        // No filter takes the mailto scheme, so nothing is started and getNextStartedActivity
        // returns null.
        assertFalse( handler.handleUri( mail ) );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
    }

    private static void installBrowser( ShadowPackageManager packageManager, ComponentName browser ) throws Exception
    {
        // The activity must be known to the package manager before a filter can be attached to it.
        packageManager.addActivityIfNotPresent( browser );
        final IntentFilter filter = new IntentFilter( Intent.ACTION_VIEW );
        filter.addDataScheme( "file" );
        // The filter needs both the file scheme and the type, and the started intent carries that
        // type, which assertPageOpenedBy checks.
        filter.addDataType( "text/html" );
        packageManager.addIntentFilterForActivity( browser, filter );
    }

    private static void assertPageOpenedBy( Intent intent, Uri page, String activityName )
    {
        // Only the class name is compared; it differs between the two browsers, so it identifies
        // which one opened the page.
        assertEquals( activityName, intent.getComponent().getClassName() );
        assertEquals( page, intent.getData() );
        assertEquals( "text/html", intent.getType() );
    }
}
