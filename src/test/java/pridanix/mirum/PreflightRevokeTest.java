/*
 * Signs in with the reader token, opens Sample Reader in a CollectionActivity, and then switches
 * to a token whose permissions answer lacks that project. The model is refreshed repeatedly until
 * the open collection shows the "Access Removed" dialog. Confirming it must send the user back to
 * the drawer and clear the stored open publication.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.preflightview.PreflightDrawerActivity;
import pridanix.mirum.preflightview.PreflightModel;
import pridanix.mirum.utils.PreferencesService;

/**
 * Preflight (the test-only qualifier selects isPreflight): the open project is revoked once the
 * permissions service stops granting it.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc999" )
public class PreflightRevokeTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /**
     * Logs out only if a test stopped while still signed in.
     */
    @After
    public void signOut()
    {
        if( AdobeAuthManager.sharedAuthManager().isAuthenticated() )
        {
            AdobeAuthManager.sharedAuthManager().logout();
        }
    }

    @Test
    public void aProjectWhosePermissionIsWithdrawnIsRevoked() throws Exception
    {
        // The reader token grants Sample Reader, so the click below can open it.
        final PreflightDrawerActivity drawer = PreflightTest.signInAndShowProjects( "preflight-token-reader" );
        ( (View) PreflightTest.waitForText( drawer, "Sample Reader" ).getParent() ).performClick();
        final CollectionActivity collection =
                Robolectric.buildActivity( CollectionActivity.class, shadowOf( drawer ).getNextStartedActivity() ).setup().get();
        // No dialog has been shown yet, so the dialog found after the refresh can only come from
        // the revoke.
        assertNull( ShadowAlertDialog.getLatestDialog() );

        // The permissions service now answers without a producer permission on the project.
        AdobeAuthManager.sharedAuthManager().signIn( PreflightTest.PRODUCER, "preflight-token-guest" );
        // The same model instance the drawer refreshes, taken from the application graph.
        final PreflightModel model = PreflightTest.graph( PreflightModel.class );
        // (A call while the drawer's own refresh is still running is dropped: ask until one runs.)
        for( int i = 0; i < 200 && ShadowAlertDialog.getLatestDialog() == null; i++ )
        {
            // The loop stops at the first dialog, after at most 200 tries of about 50 ms each
            // (roughly ten seconds).
            model.refreshAccounts();
            // Lets the refresh's background work finish and runs what it posted to the main
            // looper, where the dialog is shown.
            PreflightTest.idle();
        }
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull( dialog );
        // Title and message identify the dialog as the revoke notice and not some other alert.
        assertEquals( "Access Removed", shadowOf( dialog ).getTitle() );
        assertEquals( "You no longer have access to this project.", shadowOf( dialog ).getMessage() );
        // Confirming is what leaves the project; without the click, no activity is started.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        PreflightTest.idle();
        // The collection itself starts the drawer, so the next activity is read from the
        // collection's shadow.
        assertEquals( PreflightDrawerActivity.class.getName(),
                      shadowOf( collection ).getNextStartedActivity().getComponent().getClassName() );
        // The stored open publication, which opening a project sets to its id, is cleared when the
        // project is revoked.
        assertNull( PreflightTest.graph( PreferencesService.class ).getString( "PreflightPublication" ) );
    }
}
