/*
 * Checks how a banner's link is opened. A link with a scheme starts the app's in-app browser
 * activity, which loads it in a WebView. A bare host without a scheme goes to the device as an
 * implicit ACTION_VIEW intent. The second test serves an edited copy of the sample content and
 * restores the default server afterwards. The banner helper runs the main looper, scrolls the card
 * list to the wanted position and searches the view tree depth-first for a CardView with the
 * title.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionActivity;

/**
 * A banner's web link opens inside the app, in the in-app browser.
 */
@RunWith( RobolectricTestRunner.class )
public class InAppBrowserTest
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
        BrowseAndNavigateTest.allowNextAppStart();
    }

    @Test
    public void bannerWebLinkOpensInTheInAppBrowser() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        // The banner is the fourth card.
        AppScreen.tapPage( activity, banner( activity, 3, "Subscribe for the full archive" ) );

        // Robolectric does not launch the activity; the test reads the intent the app asked to
        // start, waiting until there is one.
        final Intent intent = AppScreen.waitFor( () -> shadowOf( activity ).getNextStartedActivity() );
        assertEquals( InAppBrowserActivity.class.getName(), intent.getComponent().getClassName() );
        assertEquals( "https://example.com/subscribe", intent.getStringExtra( "url" ) );

        // The browser is built by hand from the captured intent, so its WebView can be checked.
        final InAppBrowserActivity browser = Robolectric.buildActivity( InAppBrowserActivity.class, intent ).setup().get();
        final View page = browser.findViewById( R.id.in_app_webview_container );
        final WebView webView = (WebView) ( (ViewGroup) page ).getChildAt( 0 );
        assertNotNull( webView );
        // The shadow WebView records the last URL it was asked to load.
        assertEquals( "https://example.com/subscribe", shadowOf( webView ).getLastLoadedUrl() );
    }

    @Test
    public void bannerLinkWithoutSchemeGoesToTheDevice() throws Exception
    {
        final CollectionActivity activity = AppScreen.startApp();
        // A copy of the sample content adds a banner after the other one, whose link is a bare
        // host without a scheme; the toolbar's Refresh finds it and the update pill brings it in.
        final Path content = Files.createTempDirectory( "barelink" ).resolve( "content" );
        final Path from = Paths.get( "stubs/server/content" );
        try( Stream< Path > files = Files.walk( from ) )
        {
            // files::iterator makes the stream an Iterable, so Files.copy's IOException can
            // propagate from the loop. The first path walked is from itself, whose relative path
            // is empty, so content is created before anything is copied into it.
            for( Path file : (Iterable< Path >) files::iterator )
            {
                Files.copy( file, content.resolve( from.relativize( file ).toString() ) );
            }
        }
        Files.write( content.resolve( "banner/bare.json" ), ( "{\"title\": \"Subscribe at example.com\", \"tapAction\": \"webLink\","
                + " \"webLink\": \"example.com/subscribe\", \"thumbnail\": \"gold.png\"}" ).getBytes( StandardCharsets.UTF_8 ) );
        final Path top = content.resolve( "collection/top.json" );
        final String promo = "{\"type\": \"banner\", \"name\": \"promo\", \"cardTemplate\": \"small\"},";
        // The new entry goes right after the promo banner's entry, so it becomes the next card, at
        // position 4. If the promo text is not found verbatim, replace changes nothing and the
        // banner wait below fails.
        Files.write( top, new String( Files.readAllBytes( top ), StandardCharsets.UTF_8 ).replace( promo,
                promo + "{\"type\": \"banner\", \"name\": \"bare\", \"cardTemplate\": \"small\"}," ).getBytes( StandardCharsets.UTF_8 ) );
        StandInServer.stop();
        StandInServer.start( content.toString() );
        // The finally block puts the default server back even when an assertion fails.
        try
        {
            RefreshTest.tapRefresh( activity );
            AppScreen.tap( activity, AppScreen.waitFor( () -> AppScreen.find( activity.getWindow().getDecorView(), UpdatePill.class ) ) );
            final Intent view = new Intent( Intent.ACTION_VIEW, Uri.parse( "example.com/subscribe" ) );
            // Registering a ResolveInfo makes the shadow package manager report a handler for this
            // view intent.
            shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( view, new ResolveInfo() );
            AppScreen.tapPage( activity, banner( activity, 4, "Subscribe at example.com" ) );

            // Not a web link: the app hands it to the device as it is, not to the in-app browser.
            final Intent intent = AppScreen.waitFor( () -> shadowOf( activity ).getNextStartedActivity() );
            assertEquals( Intent.ACTION_VIEW, intent.getAction() );
            assertEquals( "example.com/subscribe", intent.getDataString() );
            // A null component means the intent is implicit and left for the device to resolve.
            assertNull( intent.getComponent() );
        }
        finally
        {
            StandInServer.stop();
            StandInServer.start();
        }
    }

    /** The banner card with the title, once the browse page is scrolled down to its position. */
    private static CardView banner( CollectionActivity activity, int position, String title ) throws InterruptedException
    {
        CardView banner = null;
        // At most 400 tries of 50 ms each, about 20 seconds, before the assertion below fails.
        for( int i = 0; i < 400 && banner == null; i++ )
        {
            Thread.sleep( 50 );
            // Runs the tasks queued on the main looper, so the card list can update between polls.
            ShadowLooper.idleMainLooper();
            final RecyclerView cards = findCards( activity.getWindow().getDecorView() );
            if( cards != null && cards.getAdapter() != null && cards.getAdapter().getItemCount() > position )
            {
                // Scrolls only once the adapter holds more than position items; for position 4
                // that means at least five cards. The RecyclerView then binds a view for that
                // card, which findCard can see.
                cards.scrollToPosition( position );
            }
            banner = findCard( activity.getWindow().getDecorView(), title );
        }
        assertNotNull( "no card " + title, banner );
        return banner;
    }

    private static RecyclerView findCards( View view )
    {
        // Depth-first in child order: returns the first RecyclerView met, or null if there is
        // none.
        if( view instanceof RecyclerView )
        {
            return (RecyclerView) view;
        }
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
        {
            final RecyclerView cards = findCards( ( (ViewGroup) view ).getChildAt( i ) );
            if( cards != null )
            {
                return cards;
            }
        }
        return null;
    }

    private static CardView findCard( View view, String text )
    {
        // A CardView matches when any TextView inside it shows exactly the title; otherwise its
        // children are searched in order.
        if( view instanceof CardView && hasText( view, text ) )
        {
            return (CardView) view;
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                final CardView card = findCard( ( (ViewGroup) view ).getChildAt( i ), text );
                if( card != null )
                {
                    return card;
                }
            }
        }
        return null;
    }

    private static boolean hasText( View view, String text )
    {
        if( view instanceof TextView )
        {
            // contentEquals compares against the CharSequence as it is, so styled text matches by
            // its characters.
            return text.contentEquals( ( (TextView) view ).getText() );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                if( hasText( ( (ViewGroup) view ).getChildAt( i ), text ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
