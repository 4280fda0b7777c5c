package pridanix.mirum;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.DpsSwipeRefreshView;

/**
 * Refreshing a collection after the server's content changed. It runs on its own (its own JVM):
 * the newer version it brings in stays in the app's process-wide caches.
 */
@RunWith( RobolectricTestRunner.class )
public class RefreshTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /** Each test starts the app anew; the app allows one database helper per process. */
    @Before
    public void allowAppStart() throws Exception
    {
        // Runs before every test, so both tests in this class can start the app.
        BrowseAndNavigateTest.allowNextAppStart();
    }

    @Test
    public void pullingDownFindsTheNewVersionWhoseUpdatePillBringsItIn() throws Exception
    {
        // Relative to the working directory; the text kept here is written back in finally, so a
        // failed run still leaves the file as other tests expect it.
        final Path file = Paths.get( "stubs/server/content/collection/more.json" );
        final String original = new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 );
        try
        {
            // A NAVTO intent opens the nested page directly rather than the top-level grid.
            final CollectionActivity activity = BrowseAndNavigateTest.launch( new Intent( "dps.action.NAVTO", Uri.parse( "navto://top/more" ) ) );
            BrowseAndNavigateTest.waitFor( activity, "top/more" );
            BrowseAndNavigateTest.waitForCard( activity, "Lighthouse report (PDF)" );
            // Adds a new first element by rewriting the array's opening; every occurrence of that
            // exact text, with one space after the colon, gains the entry.
            Files.write( file, original.replace( "\"elements\": [",
                    "\"elements\": [{\"type\": \"article\", \"name\": \"free\", \"cardTemplate\": \"small\"}," )
                    .getBytes( StandardCharsets.UTF_8 ) );

            // Pulling the page down checks for a newer version; the pill below the toolbar offers it.
            BrowseAndNavigateTest.drag( activity, 160, 150, 450 );
            BrowseAndNavigateTest.drag( activity, 160, 150, 450 );
            // The spinner is the layout's first child when that is an ImageView, otherwise its
            // second.
            final SwipeRefreshLayout pull = (SwipeRefreshLayout) BrowseAndNavigateTest.find( activity.getWindow().getDecorView(), DpsSwipeRefreshView.class );
            assertTrue( pull.isRefreshing() );
            // The check starts once the spinner's animation ends, which a drawn frame tells the
            // spinner; Robolectric ends view animations without that call.
            final View spinner = pull.getChildAt( pull.getChildAt( 0 ) instanceof ImageView ? 0 : 1 );
            // getMethod finds only public methods, inherited ones included; setAccessible lets the
            // call through even when the declaring class itself is not public.
            final Method ended = spinner.getClass().getMethod( "onAnimationEnd" );
            ended.setAccessible( true );
            ended.invoke( spinner );
            // Refreshing ends once the check has finished, and only then is the pill looked for.
            AppScreen.waitFor( () -> !pull.isRefreshing() );
            final View pill = AppScreen.find( activity.getWindow().getDecorView(), UpdatePill.class );
            final int[] pillAt = new int[ 2 ];
            pill.getLocationInWindow( pillAt );
            // In window coordinates the pill's top must be at or below the app bar's bottom, so
            // the toolbar does not cover it.
            assertTrue( pillAt[ 1 ] >= activity.findViewById( R.id.app_bar_layout ).getBottom() );
            AppScreen.tap( activity, pill );
            // The new card's title shows only after the pill has brought the new version in.
            BrowseAndNavigateTest.waitForCard( activity, "Welcome to the harbour" );

            // After the check, the page takes the finger again.
            AppScreen.tapCard( activity, "Welcome to the harbour" );
            // more/free is the inserted element under this collection, so reaching it shows the
            // tap landed on the new card.
            BrowseAndNavigateTest.waitFor( activity, "more/free" );
        }
        finally
        {
            Files.write( file, original.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    @Test
    public void toolbarRefreshOnTheTopLevelGridChecksThatCollection() throws Exception
    {
        final Path file = Paths.get( "stubs/server/content/collection/top.json" );
        final String original = new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 );
        try
        {
            final CollectionActivity activity = AppScreen.startApp();
            // Changed only after the app has started, so the first load shows the old version and
            // only the refresh can find the new one.
            Files.write( file, original.replace( "\"elements\": [",
                    "\"elements\": [{\"type\": \"article\", \"name\": \"tides\", \"cardTemplate\": \"small\"}," )
                    .getBytes( StandardCharsets.UTF_8 ) );

            tapRefresh( activity );
            // The pill appears only after the check, so it is waited for before the tap.
            AppScreen.tap( activity, AppScreen.waitFor( () -> AppScreen.find( activity.getWindow().getDecorView(), UpdatePill.class ) ) );
            BrowseAndNavigateTest.waitForCard( activity, "Tide tables" );
        }
        finally
        {
            Files.write( file, original.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /** Picks Refresh from the toolbar's overflow menu by finger. */
    static void tapRefresh( CollectionActivity activity ) throws Exception
    {
        final ActionMenuView actions = AppScreen.find( activity.findViewById( R.id.toolbar ), ActionMenuView.class );
        // The overflow button is taken to be the menu view's last child.
        AppScreen.tap( activity, actions.getChildAt( actions.getChildCount() - 1 ) );
        // The popup's root view is used so the touches below go through the popup's own window.
        final View menu = AppScreen.waitFor( () -> Shadows.shadowOf( RuntimeEnvironment.getApplication() ).getLatestPopupWindow() )
                .getContentView().getRootView();
        final View item = AppScreen.waitFor( () -> AppScreen.findText( menu, "Refresh" ) );
        final int[] at = new int[ 2 ];
        item.getLocationInWindow( at );
        // A down and an up 50 ms apart, 10 px inside the item's top-left corner in window
        // coordinates, make a tap the menu handles as a click.
        final long down = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, at[ 0 ] + 10, at[ 1 ] + 10, 0 ) );
        menu.dispatchTouchEvent( MotionEvent.obtain( down, down + 50, MotionEvent.ACTION_UP, at[ 0 ] + 10, at[ 1 ] + 10, 0 ) );
    }
}
