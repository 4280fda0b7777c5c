package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.CollectionView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.model.Article;
import pridanix.mirum.webview.DpsSystemWebView;

/**
 * In a collection that allows horizontal navigation ("more"), swiping an article aside brings the
 * next article of the collection into focus; it shows behind its splash until its page has loaded.
 */
@RunWith( RobolectricTestRunner.class )
public class SwipeArticlesTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void swipingShowsTheNextArticleOfTheCollection() throws Exception
    {
        AppScreen.signIn( "reader@example.com", "reader1" );
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class,
                new Intent( "dps.action.NAVTO", Uri.parse( "navto://more" ) ) ).setup().get();
        AppScreen.tapCard( activity, "Harbour market" );
        final DpsSystemWebView market = page( activity, "market" );
        // Marks the market page as loaded, passing the URL the shadow last saw loaded.
        shadowOf( market ).getWebViewClient().onPageFinished( market, shadowOf( market ).getLastLoadedUrl() );

        // A finger drawn to the left, twice: the first touch only hides the toolbar.
        for( int swipe = 0; swipe < 2; swipe++ )
        {
            // All events of one gesture share its down time, while each move and the up carry the
            // current time.
            final long down = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, 280, 300, 0 ) );
            // Ten moves of 24 px each take the finger from x 280 to 40, with 16 ms of looper time
            // before each. The gesture spans 240 px over about 160 ms.
            for( int i = 1; i <= 10; i++ )
            {
                ShadowLooper.idleMainLooper( 16, TimeUnit.MILLISECONDS );
                activity.dispatchTouchEvent( MotionEvent.obtain( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 280 - 24 * i, 300, 0 ) );
            }
            activity.dispatchTouchEvent( MotionEvent.obtain( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 300, 0 ) );
        }
        // The pages snap into place as the screen draws its frames.
        final CollectionView pages = AppScreen.find( activity.getWindow().getDecorView(), CollectionView.class );
        // The canvas is never read; it only gives draw() a target.
        final Canvas screen = new Canvas( Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 ) );
        // Thirty frames of 16 ms each give about half a second of animation time.
        for( int frame = 0; frame < 30; frame++ )
        {
            ShadowLooper.idleMainLooper( 16, TimeUnit.MILLISECONDS );
            pages.draw( screen );
        }

        final DpsSystemWebView web = page( activity, "tides" );
        // Two levels above the web view is the article's view, which holds its splash.
        final View article = (View) web.getParent().getParent();
        assertEquals( View.VISIBLE, AppScreen.find( article, SplashScreenView.class ).getVisibility() );
        shadowOf( web ).getWebViewClient().onPageFinished( web, shadowOf( web ).getLastLoadedUrl() );
        // Returns null while the splash is still in the article's tree, so waitFor keeps trying
        // until it is removed.
        AppScreen.waitFor( () -> AppScreen.find( article, SplashScreenView.class ) == null ? true : null );
    }

    /** The web view showing the index page of the article in focus, once that is the named one. */
    private static DpsSystemWebView page( CollectionActivity activity, String name ) throws Exception
    {
        // Run inside waitFor, where null means not yet: the focus is on another article, or no web
        // view has loaded its index page.
        return AppScreen.waitFor( () -> {
            final Article focus = AppScreen.focusArticle( activity );
            if( !name.equals( focus.getName() ) )
            {
                return null;
            }
            final String url = "file://" + new File( focus.getRoot(), "index.html" ).getPath();
            for( DpsSystemWebView web : AppScreen.findAll( activity.getWindow().getDecorView(), DpsSystemWebView.class ) )
            {
                if( url.equals( shadowOf( web ).getLastLoadedUrl() ) )
                {
                    return web;
                }
            }
            return null;
        } );
    }
}
