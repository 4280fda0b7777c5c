package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.persistence.ApplicationOpenHelper;

/**
 * Browsing and navigating from the app's start against the stand-in server: the cards of the
 * top-level collection, opening a card and coming back, the drawer, paging, navto links and
 * unknown targets (refreshing: RefreshTest).
 */
@RunWith( RobolectricTestRunner.class )
public class BrowseAndNavigateTest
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
        allowNextAppStart();
    }

    static void allowNextAppStart() throws Exception
    {
        // The counter is a private static AtomicInteger, so it is reached by reflection and set
        // back to zero before the next startup creates its helper.
        final Field count = ApplicationOpenHelper.class.getDeclaredField( "_instanceCount" );
        count.setAccessible( true );
        ( (AtomicInteger) count.get( null ) ).set( 0 );
    }

    @Test
    public void browsePageShowsCardsWithTextAndThumbnails() throws Exception
    {
        // A null intent starts the activity as a plain launch; launch then idles 500 ms so the
        // first page can arrive.
        final CollectionActivity activity = launch( null );
        assertEquals( "Welcome to the harbour", AppScreen.waitForCardTitles( activity, 3 ).get( 0 ) );
        final CardView first = card( activity, "Welcome to the harbour" );
        assertEquals( "A free HTML article.", ( (TextView) first.findViewById( R.id.card_textfield_2 ) ).getText().toString() );
        final ImageView thumbnail = (ImageView) first.findViewById( R.id.card_thumbnail );
        // The card starts with a transparent placeholder; Glide puts the served image in its place.
        for( int i = 0; i < 100 && thumbnail.getDrawable() instanceof ColorDrawable; i++ )
        {
            // At most 100 rounds of 50 ms, about five seconds, before the check below.
            idle( 50 );
        }
        // A loaded image has a positive intrinsic width; the message prints the drawable if the
        // placeholder is still there.
        assertTrue( String.valueOf( thumbnail.getDrawable() ), thumbnail.getDrawable().getIntrinsicWidth() > 0 );
    }

    @Test
    public void tappingCardsOpensArticleSubCollectionAndBannerLinkAndBackReturns() throws Exception
    {
        final CollectionActivity activity = launch( null );
        AppScreen.waitForCardTitles( activity, 3 );

        AppScreen.tapCard( activity, "Welcome to the harbour" );
        waitFor( activity, "top/free" );
        // Opening an article pushes exactly one back stack entry, and Back below pops it to zero
        // while the focus stays on the same element.
        assertEquals( 1, activity.getSupportFragmentManager().getBackStackEntryCount() );
        back( activity );
        waitFor( activity, "top/free" );
        assertEquals( 0, activity.getSupportFragmentManager().getBackStackEntryCount() );
        assertNotNull( card( activity, "Welcome to the harbour" ) );

        // The banner card lies below the first screen, so the page is dragged before tapping it.
        scrollDown( activity );
        AppScreen.tapCard( activity, "Subscribe for the full archive" );
        // The banner opens no fragment; the activity starts InAppBrowserActivity, and the link is
        // checked in the printed extras, not under a key.
        final Intent browser = Shadows.shadowOf( activity ).getNextStartedActivity();
        assertEquals( "pridanix.mirum.InAppBrowserActivity", browser.getComponent().getClassName() );
        assertTrue( String.valueOf( browser.getExtras() ), String.valueOf( browser.getExtras() ).contains( "https://example.com/subscribe" ) );

        AppScreen.tapCard( activity, "More to read" );
        waitFor( activity, "top/more" );
        // The sub-collection shows its own cards, not the transition's cover, and a card there
        // opens a level below, which Up leaves; back there, the cards take taps again.
        AppScreen.tapCard( activity, "Lighthouse report (PDF)" );
        waitFor( activity, "more/protected" );
        // Two levels below the top: the sub-collection, then the article in it. The home menu
        // item, Up, pops one level, leaving one entry.
        assertEquals( 2, activity.getSupportFragmentManager().getBackStackEntryCount() );
        Shadows.shadowOf( activity ).clickMenuItem( android.R.id.home );
        waitFor( activity, "top/more" );
        assertEquals( 1, activity.getSupportFragmentManager().getBackStackEntryCount() );
        AppScreen.tapCard( activity, "Lighthouse report (PDF)" );
        waitFor( activity, "more/protected" );
    }

    @Test
    public void drawerListsTopLevelItemsAndOpensThem() throws Exception
    {
        final CollectionActivity activity = launch( null );
        AppScreen.waitForCardTitles( activity, 3 );
        final RecyclerView drawer = (RecyclerView) activity.findViewById( R.id.drawer_list );
        final List< String > items = new ArrayList<>();
        // Only drawer children that are TextViews give entries, so the asserted list follows their
        // on-screen order.
        for( int i = 0; i < drawer.getChildCount(); i++ )
        {
            if( drawer.getChildAt( i ) instanceof TextView )
            {
                items.add( ( (TextView) drawer.getChildAt( i ) ).getText().toString() );
            }
        }
        assertEquals( "[Welcome, Night market, Lighthouse, More, Sign In, Settings]", items.toString() );

        // Drawer rows are picked by child position; the focus checks that follow confirm where
        // each one leads.
        drawer.getChildAt( 3 ).performClick();
        waitFor( activity, "top/more" );
        drawer.getChildAt( 1 ).performClick();
        waitFor( activity, "top/metered" );
        // Picked in place: Back leaves the collection rather than walking the picks.
        back( activity );
        waitFor( activity, "top/free" );
        assertEquals( 0, activity.getSupportFragmentManager().getBackStackEntryCount() );
    }

    @Test
    public void toolbarButtonOpensTheDrawerAndATapOnAPageBringsBackTheToolbar() throws Exception
    {
        final CollectionActivity activity = AppScreen.startApp();
        // The drawer layout is taken as the parent of the view with id drawer.
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById( R.id.drawer ).getParent();
        AppScreen.openDrawer( activity );
        assertTrue( drawer.isDrawerOpen( GravityCompat.START ) );
        // A tap at (300, 300) lands outside the open drawer; the frames played after it let the
        // close run to the end.
        AppScreen.tapAt( activity, 300, 300 );
        AppScreen.playFrames( activity, 500 );
        assertFalse( drawer.isDrawerOpen( GravityCompat.START ) );

        // The first tap only hides the toolbar; the second opens the card's article.
        AppScreen.tap( activity, card( activity, "Welcome to the harbour" ) );
        idle( 500 );
        AppScreen.tap( activity, card( activity, "Welcome to the harbour" ) );
        waitFor( activity, "top/free" );
        // Once the article is showing, no card titles remain on the shown tree.
        AppScreen.waitFor( () -> AppScreen.cardTitles( activity ).isEmpty() );
        final View toolbar = activity.findViewById( R.id.app_bar_layout );
        // Inside the article the toolbar is INVISIBLE, keeping its space, not GONE; a tap on the
        // page shows it again.
        assertEquals( View.INVISIBLE, toolbar.getVisibility() );
        AppScreen.tapAt( activity, 160, 300 );
        idle( 500 );
        assertEquals( View.VISIBLE, toolbar.getVisibility() );
    }

    @Test
    public void scrollingThePageLoadsTheNextPages() throws Exception
    {
        final CollectionActivity activity = launch( null );
        AppScreen.waitForCardTitles( activity, 3 );
        // Each drag moves 350 px up; the cards further down only appear once more pages load.
        scrollDown( activity );
        // Five elements served two a page: the last one comes from the third page.
        assertNotNull( card( activity, "More to read" ) );
        final RecyclerView page = (RecyclerView) activity.findViewById( R.id.browse_view );
        // The adapter holds all five elements after paging, whatever part of them is on screen.
        assertEquals( 5, page.getAdapter().getItemCount() );
    }

    @Test
    public void navtoLinksOpenTheirTargetAndUnknownTargetsGiveTheCodesError() throws Exception
    {
        // setup() runs the activity through create, start and resume, so the navto intent is
        // handled just as at a cold start.
        final ActivityController< CollectionActivity > app =
                Robolectric.buildActivity( CollectionActivity.class, new Intent( "dps.action.NAVTO", Uri.parse( "navto://more" ) ) ).setup();
        final CollectionActivity activity = app.get();
        waitForCard( activity, "Lighthouse report (PDF)" );

        // The same link delivered to the running app, which the platform pauses around it, goes
        // there too.
        app.pause().newIntent( new Intent( "dps.action.NAVTO", Uri.parse( "navto://top/protected" ) ) ).resume();
        waitFor( activity, "top/protected" );
        // Relative targets move from the element in focus: from top/protected, previous gives
        // top/metered and last gives top/more.
        activity.navigateTo( Uri.parse( "navto://relative/previous" ) );
        waitFor( activity, "top/metered" );
        activity.navigateTo( Uri.parse( "navto://relative/last" ) );
        waitFor( activity, "top/more" );

        // A missing element in a known collection gives content_not_found, while a missing
        // collection gives download_failed.
        activity.navigateTo( Uri.parse( "navto://top/nosuch" ) );
        waitForToast( activity.getString( R.string.content_not_found ) );
        activity.navigateTo( Uri.parse( "navto://nosuch" ) );
        waitForToast( activity.getString( R.string.download_failed ) );
    }

    // -------------------------------------------------------------------------------------------

    static CollectionActivity launch( Intent intent ) throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class, intent ).setup().get();
        idle( 500 );
        return activity;
    }

    static void back( CollectionActivity activity ) throws InterruptedException
    {
        // A down and an up event make one Back press; the 300 ms idle lets the fragment pop
        // finish.
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
        idle( 300 );
    }

    static void idle( int ms ) throws InterruptedException
    {
        // Runs ms / 50 rounds with integer division: idle(120) does 2 rounds, 100 ms, and any
        // value under 50 does nothing.
        for( int i = 0; i < ms / 50; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper( 50, TimeUnit.MILLISECONDS );
        }
    }

    /** Waits until the screen's collection and its element in focus are "collection/element". */
    static void waitFor( CollectionActivity activity, String focus ) throws InterruptedException
    {
        String seen = null;
        // Up to 200 rounds of 50 ms, about ten seconds, stopping once the focus matches.
        for( int i = 0; i < 200 && !focus.equals( seen ); i++ )
        {
            idle( 50 );
            final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
            // For collection "top" with element "free" in focus, seen becomes "top/free"; it stays
            // null while the fragment has no context or no element in focus.
            seen = context == null || context.getCollectionElementInFocus() == null ? null
                    : context.getCollection().getName() + "/" + context.getCollectionElementInFocus().getContentElement().getName();
        }
        // A timeout fails here with the last value seen; on success 300 ms more pass so views
        // settle before the next step.
        assertEquals( focus, seen );
        idle( 300 );
    }

    private static void waitForToast( String text ) throws InterruptedException
    {
        // Only the latest toast counts, so an earlier toast with the same text would end the wait
        // at once.
        for( int i = 0; i < 200 && !text.equals( ShadowToast.getTextOfLatestToast() ); i++ )
        {
            idle( 50 );
        }
        assertEquals( text, ShadowToast.getTextOfLatestToast() );
    }

    static CardView waitForCard( CollectionActivity activity, String title ) throws InterruptedException
    {
        for( int i = 0; i < 200 && card( activity, title ) == null; i++ )
        {
            idle( 50 );
        }
        // The visible texts are gathered only for the failure message, so it lists what was on
        // screen.
        final List< View > texts = new ArrayList<>();
        collect( activity.findViewById( R.id.collection_container ), TextView.class, texts );
        final List< String > screen = new ArrayList<>();
        for( View text : texts )
        {
            screen.add( ( (TextView) text ).getText().toString() );
        }
        assertNotNull( title + " in " + screen, card( activity, title ) );
        return card( activity, title );
    }

    /** The card on screen whose first text is the title, or null. */
    private static CardView card( CollectionActivity activity, String title )
    {
        final List< View > cards = new ArrayList<>();
        collect( activity.findViewById( R.id.collection_container ), CardView.class, cards );
        for( View card : cards )
        {
            final List< View > texts = new ArrayList<>();
            collect( card, TextView.class, texts );
            // Texts are collected depth-first, so the title must be the card's first non-empty
            // text.
            if( !texts.isEmpty() && title.equals( ( (TextView) texts.get( 0 ) ).getText().toString() ) )
            {
                return (CardView) card;
            }
        }
        return null;
    }

    static View find( View root, Class< ? > type )
    {
        final List< View > views = new ArrayList<>();
        collect( root, type, views );
        // Returns the first match in depth-first order, or null when none is shown.
        return views.isEmpty() ? null : views.get( 0 );
    }

    private static void collect( View view, Class< ? > type, List< View > out )
    {
        // Views that are not shown, their subtrees included, are skipped.
        if( !view.isShown() )
        {
            return;
        }
        // TextViews count only when they hold text, so empty labels never become a card's first
        // text.
        if( type.isInstance( view ) && ( view instanceof TextView ? ( (TextView) view ).length() > 0 : true ) )
        {
            out.add( view );
            if( view instanceof CardView )
            {
                // A matched card is not searched further, so any card inside a card is not
                // reported on its own.
                return;
            }
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                collect( ( (ViewGroup) view ).getChildAt( i ), type, out );
            }
        }
    }

    /** Drags up the page (twice: the first touch only hides the toolbar). */
    static void scrollDown( CollectionActivity activity ) throws InterruptedException
    {
        // Three drags, each from y = 450 up to y = 100 at x = 160, then 500 ms for new pages to
        // arrive.
        drag( activity, 160, 450, 100 );
        drag( activity, 160, 450, 100 );
        drag( activity, 160, 450, 100 );
        idle( 500 );
    }

    /** A finger moving from y0 to y1, as the user drags. */
    static void drag( CollectionActivity activity, float x, float y0, float y1 ) throws InterruptedException
    {
        // Every event shares this down time, so down, moves and up form one gesture.
        final long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, x, y0, 0 ) );
        for( int i = 1; i <= 10; i++ )
        {
            ShadowLooper.idleMainLooper( 16, TimeUnit.MILLISECONDS );
            // Ten moves, 16 ms of looper time apart, cut the path into even steps: at i = 5, y =
            // 450 + (100 - 450) * 5 / 10 = 275.
            activity.dispatchTouchEvent( MotionEvent.obtain( down, android.os.SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y0 + ( y1 - y0 ) * i / 10, 0 ) );
        }
        activity.dispatchTouchEvent( MotionEvent.obtain( down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0 ) );
        idle( 200 );
    }
}
