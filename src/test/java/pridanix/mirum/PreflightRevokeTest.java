package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.preflightview.PreflightDrawerActivity;
import pridanix.mirum.preflightview.PreflightLoginActivity;
import pridanix.mirum.preflightview.PreflightModel;
import pridanix.mirum.preflightview.PreflightProfileActivity;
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
        final PreflightDrawerActivity drawer = PreflightTest.signInAndShowProjects( "preflight-token-reader" );
        ( (View) PreflightTest.waitForText( drawer, "Sample Reader" ).getParent() ).performClick();
        final CollectionActivity collection =
                Robolectric.buildActivity( CollectionActivity.class, shadowOf( drawer ).getNextStartedActivity() ).setup().get();
        assertNull( ShadowAlertDialog.getLatestDialog() );

        // The permissions service now answers without a producer permission on the project.
        AdobeAuthManager.sharedAuthManager().signIn( PreflightTest.PRODUCER, "preflight-token-guest" );
        final PreflightModel model = PreflightTest.graph( PreflightModel.class );
        model.refreshAccounts();
        for( int i = 0; i < 200 && ShadowAlertDialog.getLatestDialog() == null; i++ )
        {
            PreflightTest.idle();
        }
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull( dialog );
        assertEquals( "Access Removed", shadowOf( dialog ).getTitle() );
        assertEquals( "You no longer have access to this project.", shadowOf( dialog ).getMessage() );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        PreflightTest.idle();
        assertEquals( PreflightDrawerActivity.class.getName(),
                      shadowOf( collection ).getNextStartedActivity().getComponent().getClassName() );
        assertNull( PreflightTest.graph( PreferencesService.class ).getString( "PreflightPublication" ) );
    }
}
