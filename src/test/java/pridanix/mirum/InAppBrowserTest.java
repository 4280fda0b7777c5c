package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.browseview.view.CardView;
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

    @Test
    public void bannerWebLinkOpensInTheInAppBrowser() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        CardView banner = null;
        for( int i = 0; i < 400 && banner == null; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
            // The banner is the fourth card: scroll the browse page down to it.
            final RecyclerView cards = findCards( activity.getWindow().getDecorView() );
            if( cards != null && cards.getAdapter() != null && cards.getAdapter().getItemCount() > 3 )
            {
                cards.scrollToPosition( 3 );
            }
            banner = findCard( activity.getWindow().getDecorView(), "Subscribe for the full archive" );
        }
        AppScreen.tapPage( activity, banner );

        final Intent intent = AppScreen.waitFor( () -> shadowOf( activity ).getNextStartedActivity() );
        assertEquals( InAppBrowserActivity.class.getName(), intent.getComponent().getClassName() );
        assertEquals( "https://example.com/subscribe", intent.getStringExtra( "url" ) );

        final InAppBrowserActivity browser = Robolectric.buildActivity( InAppBrowserActivity.class, intent ).setup().get();
        final View page = browser.findViewById( R.id.in_app_webview_container );
        final WebView webView = (WebView) ( (ViewGroup) page ).getChildAt( 0 );
        assertNotNull( webView );
        assertEquals( "https://example.com/subscribe", shadowOf( webView ).getLastLoadedUrl() );
    }

    private static RecyclerView findCards( View view )
    {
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
