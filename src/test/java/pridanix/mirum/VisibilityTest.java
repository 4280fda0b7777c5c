package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.card;
import static pridanix.mirum.AppScreen.cardTitles;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.tap;
import static pridanix.mirum.AppScreen.waitFor;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * The sub-collection's members-only article shows to the reader whom the server's
 * visibility answer allows, and the answer is asked again when the sub-collection is opened after
 * a sign-in or sign-out (PaywallTest sees it hidden from a signed-out reader).
 */
@RunWith( RobolectricTestRunner.class )
public class VisibilityTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void membersArticleFollowsSignInAndSignOut() throws Exception
    {
        final List< String > others = Arrays.asList( "Lighthouse report (PDF)", "Harbour market", "Tide tables" );
        final CollectionActivity activity = startApp();
        assertEquals( others, openMore( activity ) );
        signIn( "reader@example.com", "reader1" );
        assertEquals( Arrays.asList( "Members' corner", "Lighthouse report (PDF)", "Harbour market", "Tide tables" ), openMore( activity ) );

        // "Sign Out" in the drawer starts the app anew at its top-level grid.
        AppScreen.openDrawer( activity );
        tap( activity, waitFor( () -> AppScreen.findText( activity.findViewById( R.id.drawer_list_container ), "Sign Out" ) ) );
        final Intent restart = waitFor( () -> shadowOf( MainApplication.getApplication() ).getNextStartedActivity() );
        final CollectionActivity restarted = Robolectric.buildActivity( CollectionActivity.class, restart ).setup().get();
        AppScreen.waitForCardTitles( restarted, 3 );
        assertEquals( others, openMore( restarted ) );
    }

    /**
     * Scrolls the top-level page to the sub-collection's card, taps it and returns the cards it
     * shows; Back then returns to the top-level page.
     */
    private static List< String > openMore( CollectionActivity activity ) throws Exception
    {
        for( int i = 0; i < 3; i++ )
        {
            BrowseAndNavigateTest.drag( activity, 160, 450, 100 );
        }
        tap( activity, card( activity, "More to read" ) );
        final List< String > cards = moreCards( activity );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
        return cards;
    }

    private static List< String > moreCards( CollectionActivity activity ) throws Exception
    {
        return waitFor( () -> cardTitles( activity ).contains( "Tide tables" ) ? cardTitles( activity ) : null );
    }
}
