package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.PinCollectionTest.pinButton;
import static pridanix.mirum.PinCollectionTest.pinIcon;
import static pridanix.mirum.AppScreen.waitFor;

import android.view.View;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.preflightview.PreflightDrawerActivity;
import pridanix.mirum.preflightview.PreflightLoginActivity;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.PreferencesService;

/**
 * Preflight (the test-only qualifier selects isPreflight): the pins of one account are removed
 * when another account signs in on the login screen, and kept when the same account comes back.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc999" )
public class PreflightPinsTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @After
    public void signOut()
    {
        if( AdobeAuthManager.sharedAuthManager().isAuthenticated() )
        {
            AdobeAuthManager.sharedAuthManager().logout();
        }
    }

    @Test
    public void anotherAccountSigningInRemovesThePins() throws Exception
    {
        // The reader owns the products of "more", so it may be pinned.
        AppScreen.signIn( "reader@example.com", "reader1" );
        final PreferencesService preferences = PreflightTest.graph( PreferencesService.class );
        final PreflightDrawerActivity drawer = PreflightTest.signInAndShowProjects( "preflight-token-reader" );
        waitFor( () -> "producer-1".equals( preferences.getString( "PreflightAccountInfo" ) ) );
        ( (View) PreflightTest.waitForText( drawer, "Sample Reader" ).getParent() ).performClick();
        final CollectionActivity activity =
                Robolectric.buildActivity( CollectionActivity.class, shadowOf( drawer ).getNextStartedActivity() ).setup().get();
        AppScreen.waitForCardTitles( activity, 3 );
        PinCollectionTest.openMore( activity );
        pinButton( activity ).performClick();
        waitFor( () -> pinIcon( activity ).isActivated() );

        // The same account on the login screen keeps its pins (unpinning would clear the account first).
        Robolectric.buildActivity( PreflightLoginActivity.class ).setup();
        assertEquals( "producer-1", preferences.getString( "PreflightAccountInfo" ) );
        assertTrue( pinIcon( activity ).isActivated() );

        // Another account signs in there: the pins are removed and the new account recorded.
        AdobeAuthManager.sharedAuthManager().logout();
        AdobeAuthManager.sharedAuthManager().signIn(
                new AdobeAuthUserProfile( "producer-4", "Sam Studio", "producer@example.com" ), "preflight-token-producer" );
        waitFor( () -> !pinIcon( activity ).isActivated() );
        final DatabaseUtils database = PreflightTest.graph( DatabaseUtils.class );
        assertTrue( database.getCollectionsWithoutPinState( FilteredCollection.PinState.NONE, "lastAccessedTime", true ).isEmpty() );
        waitFor( () -> "producer-4".equals( preferences.getString( "PreflightAccountInfo" ) ) );
    }
}
