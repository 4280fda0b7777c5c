package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.find;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.content.PdfAssetView;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.ButtonOverlayView;
import pridanix.mirum.content.overlays.ImageOverlayView;
import pridanix.mirum.webview.DpsSystemWebView;

/**
 * A signed-in subscriber opens the fixed-layout PDF article: its page renders through the PDF
 * renderer with the overlays OverlayFactory builds over it; the PDF's link opens in the app's
 * browser, the overlay link to the mail app opens it once the reader confirms, and the overlay link
 * pages to the first article, which loads behind its splash.
 */
@RunWith( RobolectricTestRunner.class )
public class ReadPdfArticleTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void fixedLayoutPdfArticleShowsItsPageWithOverlaysAndFollowsItsLinks() throws Exception
    {
        final AuthenticationModel auth = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        auth.signIn( "reader@example.com", "reader1" ).waitForCompletion();
        final CollectionActivity activity = AppScreen.startApp();
        AppScreen.tapCard( activity, "Lighthouse report (PDF)" );
        final View screen = activity.getWindow().getDecorView();

        final PdfAssetView page = waitFor( () -> {
            final PdfAssetView view = find( screen, PdfAssetView.class );
            return view != null && view.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL ? view : null;
        } );
        assertNotNull( find( screen, ImageOverlayView.class ) );
        final ButtonOverlayView front = find( screen, ButtonOverlayView.class );
        assertEquals( "navto://relative/first", front.getContentDescription() );

        // The PDF's link (lower part of the page) opens its web page in the app's browser.
        final int[] at = new int[ 2 ];
        page.getLocationOnScreen( at );
        final float x = at[ 0 ] + page.getWidth() / 2f, y = at[ 1 ] + page.getHeight() * 0.8f;
        AppScreen.tapPageAt( activity, x, y );
        final Intent browser = waitFor( () -> shadowOf( activity ).getNextStartedActivity() );
        assertEquals( InAppBrowserActivity.class.getName(), browser.getComponent().getClassName() );
        assertEquals( "https://example.com/lighthouse.html", browser.getStringExtra( "url" ) );

        // The overlay link to another app asks first: "No" opens nothing, "Yes" hands it to the mail app.
        final Uri mail = Uri.parse( "mailto:desk@example.com" );
        final ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, mail ), mailApp );
        final ButtonOverlayView desk = AppScreen.findAll( screen, ButtonOverlayView.class ).get( 1 );
        assertEquals( mail.toString(), desk.getContentDescription() );
        for( int button : new int[]{ DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE } )
        {
            final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            ShadowLooper.idleMainLooper( 400, TimeUnit.MILLISECONDS ); // not a double tap
            AppScreen.tap( activity, desk );
            final AlertDialog prompt = waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != shown ? ShadowAlertDialog.getLatestAlertDialog() : null );
            assertEquals( "Leave the app?", shadowOf( prompt ).getTitle().toString() );
            assertNull( shadowOf( activity ).getNextStartedActivity() );
            AppScreen.tap( prompt, prompt.getButton( button ) );
        }
        final Intent viewMail = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, viewMail.getAction() );
        assertEquals( mail, viewMail.getData() );

        // Zoomed by a double tap, the page follows its link where the link shows.
        doubleTapAt( activity, x, y );
        final float scale = ( (View) page.getParent() ).getScaleX();
        assertEquals( 3f, scale, 0f );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        page.getLocationOnScreen( at );
        AppScreen.tapAt( activity, at[ 0 ] + scale * page.getWidth() / 2f, at[ 1 ] + scale * page.getHeight() * 0.8f );
        assertEquals( "https://example.com/lighthouse.html", waitFor( () -> shadowOf( activity ).getNextStartedActivity() ).getStringExtra( "url" ) );

        // Back at its first scale, the overlay link pages to the first article of the collection,
        // shown under its splash.
        doubleTapAt( activity, x, y );
        AppScreen.tap( activity, front );
        final DpsSystemWebView web = waitFor( () -> {
            final DpsSystemWebView view = find( screen, DpsSystemWebView.class );
            return view != null && shadowOf( view ).getLastLoadedUrl() != null ? view : null;
        } );
        assertTrue( shadowOf( web ).getLastLoadedUrl().endsWith( "/index.html" ) );
        assertEquals( View.VISIBLE, find( (View) web.getParent().getParent(), SplashScreenView.class ).getVisibility() );
        auth.signOut();
    }

    /** Two finger taps at the place, the second 50 ms after the first lifts. */
    private static void doubleTapAt( CollectionActivity activity, float x, float y )
    {
        ShadowLooper.idleMainLooper( 400, TimeUnit.MILLISECONDS );
        AppScreen.tapAt( activity, x, y );
        ShadowLooper.idleMainLooper( 100, TimeUnit.MILLISECONDS );
        AppScreen.tapAt( activity, x, y );
    }
}
