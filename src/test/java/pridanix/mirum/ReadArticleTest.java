package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.content.PdfAssetView;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.ButtonOverlayView;
import pridanix.mirum.content.overlays.ImageOverlayView;
import pridanix.mirum.persistence.ApplicationOpenHelper;
import pridanix.mirum.webview.DpsSystemWebView;


/**
 * Opening articles from their cards: the package downloads, the HTML, PDF (fixed-layout) pages
 * and their overlays show, and links move between the articles of the collection.
 */
@RunWith( RobolectricTestRunner.class )
public class ReadArticleTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
        allowNextAppStart();
    }

    /**
     * Robolectric starts MainApplication for every test in one class loader, where the database
     * helper counts its instances process-wide; each test's application has its own database.
     */
    @After
    public void allowNextAppStartAfterTest() throws Exception
    {
        allowNextAppStart();
    }

    static void allowNextAppStart() throws Exception
    {
        final Field count = ApplicationOpenHelper.class.getDeclaredField( "_instanceCount" );
        count.setAccessible( true );
        ( (AtomicInteger) count.get( null ) ).set( 0 );
    }

    @Test
    public void htmlArticleDownloadsItsPackageAndSharedResourcesAndShowsItsIndexPage() throws Exception
    {
        final CollectionActivity activity = startAndTap( "Welcome to the harbour" );
        final WebView web = waitFor( () -> first( activity.getWindow().getDecorView(), DpsSystemWebView.class ) );
        final String url = shadowOf( web ).getLastLoadedUrl();
        final File root = new File( Uri.parse( url ).getPath() ).getParentFile();
        assertTrue( url.endsWith( "/index.html" ) );
        assertTrue( new File( root, "style.css" ).isFile() && new File( root, "img/photo.png" ).isFile() );
        assertTrue( new File( root, "manifest.xml" ).isFile() && new File( root, "manifest.json" ).isFile() );
        assertNotNull( "the shared resource is stored in its own folder", findFile( root.getParentFile(), "fonts.css" ) );
        assertEquals( View.VISIBLE, first( activity.getWindow().getDecorView(), SplashScreenView.class ).getVisibility() );

        // The platform reports the page loaded: the bridge scripts go in and the splash leaves.
        shadowOf( web ).getWebViewClient().onPageFinished( web, url );
        assertTrue( shadowOf( web ).getLastEvaluatedJavascript().length() > 0 );
        waitFor( () -> visible( activity, SplashScreenView.class ) == null ? true : null );
    }

    @Test
    public void fixedLayoutPdfArticleShowsItsPageWithOverlaysAndFollowsItsLinks() throws Exception
    {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final AuthenticationModel auth = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        auth.signIn( "reader@example.com", "reader1" ).waitForCompletion();
        final CollectionActivity activity = startAndTap( "Lighthouse report (PDF)" );

        final PdfAssetView page = waitFor( () -> {
            final PdfAssetView view = first( activity.getWindow().getDecorView(), PdfAssetView.class );
            return view != null && view.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL ? view : null;
        } );
        assertNotNull( first( activity.getWindow().getDecorView(), ImageOverlayView.class ) );
        final ButtonOverlayView front = first( activity.getWindow().getDecorView(), ButtonOverlayView.class );
        assertEquals( "navto://relative/first", front.getContentDescription() );

        // The PDF's link (lower part of the page) opens its web page in the app's browser.
        final int[] at = new int[ 2 ];
        page.getLocationOnScreen( at );
        final MotionEvent tap = MotionEvent.obtain( 0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                                                    at[ 0 ] + page.getWidth() / 2f, at[ 1 ] + page.getHeight() * 0.8f, 0 );
        assertTrue( page.getOnDoubleTapListener().onSingleTapConfirmed( tap ) );
        final Intent browser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( InAppBrowserActivity.class.getName(), browser.getComponent().getClassName() );
        assertEquals( "https://example.com/lighthouse.html", browser.getStringExtra( "url" ) );

        // The overlay link pages to the first article of the collection, which loads behind its splash.
        front.getOnGestureListener().onSingleTapUp( tap );
        waitFor( () -> first( activity.getWindow().getDecorView(), DpsSystemWebView.class ) );
        auth.signOut();
    }

    private static CollectionActivity startAndTap( String title ) throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppStartTest.waitForCardTitles( activity, 3 );
        final List< CardView > cards = new ArrayList<>();
        all( activity.getWindow().getDecorView(), CardView.class, cards );
        for( CardView card : cards )
        {
            final List< TextView > texts = new ArrayList<>();
            all( card, TextView.class, texts );
            if( title.equals( texts.get( 0 ).getText().toString() ) )
            {
                card.performClick();
                return activity;
            }
        }
        throw new AssertionError( "no card " + title );
    }

    static < T > T waitFor( Callable< T > condition ) throws Exception
    {
        for( int i = 0; i < 300; i++ )
        {
            ShadowLooper.idleMainLooper();
            final T value = condition.call();
            if( value != null )
            {
                return value;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "timed out" );
    }

    private static < T extends View > T visible( CollectionActivity activity, Class< T > type )
    {
        final T view = first( activity.getWindow().getDecorView(), type );
        return view != null && view.getVisibility() == View.VISIBLE ? view : null;
    }

    static < T > T first( View view, Class< T > type )
    {
        final List< T > found = new ArrayList<>();
        all( view, type, found );
        return found.isEmpty() ? null : found.get( 0 );
    }

    private static < T > void all( View view, Class< T > type, List< T > out )
    {
        if( type.isInstance( view ) )
        {
            out.add( type.cast( view ) );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                all( ( (ViewGroup) view ).getChildAt( i ), type, out );
            }
        }
    }

    private static File findFile( File dir, String name )
    {
        final File[] files = dir.listFiles();
        for( int i = 0; files != null && i < files.length; i++ )
        {
            final File found = files[ i ].isDirectory() ? findFile( files[ i ], name ) : name.equals( files[ i ].getName() ) ? files[ i ] : null;
            if( found != null )
            {
                return found;
            }
        }
        return null;
    }
}
