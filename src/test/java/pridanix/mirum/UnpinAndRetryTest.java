/*
 * Exercises three pin paths on the "More to read" collection. It reuses PinCollectionTest's
 * helpers for the pin button, its icon, the notification texts and answering Yes to a dialog. The
 * server is stopped partway through to make a pin fail, so the @After hook starts it again. The
 * steps depend on their order: the failed pin must exist before the retry, the pin must be active
 * before unpinning, and a fresh pin must exist before signing out.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.PinCollectionTest.answerYes;
import static pridanix.mirum.PinCollectionTest.notificationTexts;
import static pridanix.mirum.PinCollectionTest.openMoreSignedIn;
import static pridanix.mirum.PinCollectionTest.pinButton;
import static pridanix.mirum.PinCollectionTest.pinIcon;
import static pridanix.mirum.AppScreen.waitFor;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.utils.DatabaseUtils;

/**
 * Retrying a failed pin, unpinning, and the pins a signed-out user loses, from the pin
 * button of "more" as the signed-in reader.
 */
@RunWith( RobolectricTestRunner.class )
public class UnpinAndRetryTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /**
     * Runs even when the test fails, so later tests find the server up after it was stopped.
     */
    @After
    public void backOnline() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void failedPinIsRetriedUnpinnedAndDroppedAtSignOut() throws Exception
    {
        final CollectionActivity activity = openMoreSignedIn();
        final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class );
        // Waits until an entitlement for the protected product is known before pinning.
        waitFor( () -> entitlements.getExistingEntitlement( Collections.singletonList( "com.sample.protected" ) ) );

        // Without the server the pin fails and is kept to be retried.
        StandInServer.stop();
        AppScreen.tap( activity, pinButton( activity ) );
        // A disabled icon and a failure notification that names the collection show the pin
        // attempt reacted to the missing server.
        waitFor( () -> !pinIcon( activity ).isEnabled() );
        waitFor( () -> notificationTexts().contains( activity.getString( R.string.pin_notification_failed_no_internet, "More to read" ) ) );
        // A tap on the failed pin brings up the retry question. The server is started again before
        // answering, so the retry can reach it.
        AppScreen.tap( activity, pinButton( activity ) );
        StandInServer.start();
        // answerYes gives back the shown dialog's message, which must be the retry question.
        assertEquals( activity.getString( R.string.repin_failed_collection_no_internet ), answerYes() );
        waitFor( () -> pinIcon( activity ).isActivated() );

        // Unpinning from the dialog takes the notification with it.
        AppScreen.tap( activity, pinButton( activity ) );
        assertEquals( activity.getString( R.string.unpin_pinned_collection, "More to read" ), answerYes() );
        waitFor( () -> !pinIcon( activity ).isActivated() );
        waitFor( () -> notificationTexts().isEmpty() );

        // Signing out drops the pins of what the user no longer owns.
        AppScreen.tap( activity, pinButton( activity ) );
        waitFor( () -> pinIcon( activity ).isActivated() );
        // Signs out through the model directly instead of through the drawer.
        MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class ).signOut();
        final DatabaseUtils database = MainApplication.getApplication().getApplicationGraph().get( DatabaseUtils.class );
        // Done when no stored collection has a pin state other than NONE.
        waitFor( () -> database.getCollectionsWithoutPinState( FilteredCollection.PinState.NONE, "lastAccessedTime", true ).isEmpty() );
    }

}
