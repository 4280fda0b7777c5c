/*
 * Signs in as PRODUCER, waits until the account is recorded, opens the drawer's Terms of Use row
 * and then the profile row, and confirms sign-out from the profile. The drawer comes from
 * PreflightTest.signInAndShowProjects. The started activities are read one at a time from the
 * drawer's shadow, so each read takes the intent of the click just before it. Sign-out is checked
 * in three ways: the auth state, the profile finishing and the recorded account being cleared.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pridanix.mirum.preflightview.PreflightDrawerActivity;
import pridanix.mirum.preflightview.PreflightProfileActivity;
import pridanix.mirum.utils.PreferencesService;

/**
 * Preflight profile (the test-only qualifier selects isPreflight): the drawer's profile row opens
 * the profile, which signs out and wipes the account's pins; the legal rows open their pages.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc999" )
public class PreflightProfileTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /**
     * Sign-out is part of the test, so logging out is needed only if the test stopped while still
     * signed in.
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
    public void profileShowsTheUserSignsOutAndOpensTheLegalLinks() throws Exception
    {
        // The reader token gives the project list that includes Sample Reader.
        final PreflightDrawerActivity drawer = PreflightTest.signInAndShowProjects( "preflight-token-reader" );
        final PreferencesService preferences = PreflightTest.graph( PreferencesService.class );
        // The account is recorded in the background: each idle sleeps 50 ms and runs the main
        // looper, so this waits at most about five seconds.
        for( int i = 0; i < 100 && preferences.getString( "PreflightAccountInfo" ) == null; i++ )
        {
            PreflightTest.idle();
        }
        // The recorded value is PRODUCER's user id.
        assertEquals( "producer-1", preferences.getString( "PreflightAccountInfo" ) );

        // A browser is installed.
        final ResolveInfo browser = new ResolveInfo();
        // The ResolveInfo names an activity that handles exactly the VIEW intent with the terms
        // address, so resolving that intent on this package manager finds it.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf( drawer.getPackageManager() ).addResolveInfoForIntent(
                new Intent( Intent.ACTION_VIEW, Uri.parse( "http://localhost/terms" ) ), browser );
        ( (View) PreflightTest.waitForText( drawer, "Terms of Use" ).getParent() ).performClick();
        // Taking the next started activity consumes it, so the read after the profile click
        // returns the profile's intent, not this one.
        final Intent legal = shadowOf( drawer ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, legal.getAction() );
        // The row's page address is carried as the intent's data.
        assertEquals( "http://localhost/terms", legal.getDataString() );

        ( (View) PreflightTest.waitForText( drawer, "Pat Producer" ).getParent() ).performClick();
        // The profile activity is built from this intent, so any extras it carries reach it.
        final Intent next = shadowOf( drawer ).getNextStartedActivity();
        final PreflightProfileActivity profile =
                Robolectric.buildActivity( PreflightProfileActivity.class, next ).setup().get();
        // The name shown is PRODUCER's display name.
        assertEquals( "Pat Producer", ( (TextView) profile.findViewById( R.id.profile_name_text_view ) ).getText() );

        profile.findViewById( R.id.sign_out ).performClick();
        // Sign-out asks for confirmation first; the latest dialog is that prompt.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button confirms; until it is clicked, sign-out has not happened.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Runs the work the confirmation posted to the main looper.
        PreflightTest.idle();
        assertFalse( AdobeAuthManager.sharedAuthManager().isAuthenticated() );
        assertTrue( profile.isFinishing() );
        // The recorded account is cleared after the profile finishes, so this polls for up to
        // about five seconds.
        for( int i = 0; i < 100 && preferences.getString( "PreflightAccountInfo" ) != null; i++ )
        {
            PreflightTest.idle();
        }
        assertNull( "the pins of the account that left are wiped", preferences.getString( "PreflightAccountInfo" ) );
    }
}
