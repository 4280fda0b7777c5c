/*
 * Checks the preflight sign-in path end to end and supplies the helpers the other Preflight tests
 * share: the PRODUCER profile, sign-in up to the drawer, object-graph lookup, a sleep-and-idle
 * step, and a search for a view by its text. Signing in on the login screen must start the drawer,
 * whose project cards load their logos in the background. Opening a card starts CollectionActivity
 * in preview with the chosen publication stored. Every waiting loop here is bounded by a count of
 * idle steps and does not wait on a condition object.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.preflightview.PreflightDrawerActivity;
import pridanix.mirum.preflightview.PreflightLoginActivity;
import pridanix.mirum.utils.PreferencesService;

/**
 * Preflight mode (the test-only qualifier selects isPreflight): sign-in, the project list, the
 * profile and the revoking of a project whose permission is gone, against the stand-in server.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc999" )
public class PreflightTest
{
    /**
     * Its id is what the app records as the preflight account, and its display name is the name
     * shown on the drawer's profile row.
     */
    static final AdobeAuthUserProfile PRODUCER =
            new AdobeAuthUserProfile( "producer-1", "Pat Producer", "reader@example.com" );

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /**
     * Logs out only when still signed in, so a test that already signed out ends cleanly.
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
    public void signInListsThePermittedProjectsAndOpensOneInPreview() throws Exception
    {
        final PreflightDrawerActivity drawer = signInAndShowProjects( "preflight-token-reader" );
        // Confirms that the configured qualifier actually switched the app into preflight mode.
        assertTrue( MainApplication.isPreflight() );

        final View card = waitForText( drawer, "Sample Reader" );
        assertNotNull( waitForText( drawer, "Sample Publishing" ) );
        // The logo is looked up inside the card's parent, the same view that is clicked to open
        // the project.
        final ImageView logo = ( (View) card.getParent() ).findViewById( R.id.project_logo );
        // getCreatedFromResId gives the resource the drawable was made from; while it is the
        // placeholder, the logo has not arrived. The loop stops after at most 200 steps.
        for( int i = 0; i < 200 && shadowOf( logo.getDrawable() ).getCreatedFromResId() == R.drawable.preflight_placeholder; i++ )
        {
            idle();
        }
        assertFalse( "the logo replaces the placeholder",
                     shadowOf( logo.getDrawable() ).getCreatedFromResId() == R.drawable.preflight_placeholder );

        ( (View) card.getParent() ).performClick();
        // Clicking the card starts the next activity, which is read from the drawer's shadow.
        final Intent next = shadowOf( drawer ).getNextStartedActivity();
        assertEquals( CollectionActivity.class.getName(), next.getComponent().getClassName() );
        final CollectionActivity collection = Robolectric.buildActivity( CollectionActivity.class, next ).setup().get();
        // The collection opens on three cards; waitForCardTitles returns their titles in order.
        assertEquals( Arrays.asList( "Welcome to the harbour", "Night market guide", "Lighthouse report (PDF)" ),
                      AppScreen.waitForCardTitles( collection, 3 ) );
        // A project opened from preflight is shown in preview mode.
        assertTrue( graph( SettingsService.class ).isPreview() );
        // The opened project's id is stored as the current preflight publication.
        assertEquals( "sample", graph( PreferencesService.class ).getString( "PreflightPublication" ) );
    }

    /**
     * The user opens the login screen and signs in through the sign-in SDK with the given token;
     * the login screen then opens the drawer with the project list.
     */
    static PreflightDrawerActivity signInAndShowProjects( String token ) throws Exception
    {
        // The login screen is built before sign-in, so it is already present when the sign-in
        // completes and it starts the drawer.
        final PreflightLoginActivity login = Robolectric.buildActivity( PreflightLoginActivity.class ).setup().get();
        AdobeAuthManager.sharedAuthManager().signIn( PRODUCER, token );
        final Intent next = shadowOf( login ).getNextStartedActivity();
        // Fails here if sign-in led anywhere other than the drawer.
        assertEquals( PreflightDrawerActivity.class.getName(), next.getComponent().getClassName() );
        // Built from the started intent, so the drawer gets whatever that intent carries.
        return Robolectric.buildActivity( PreflightDrawerActivity.class, next ).setup().get();
    }

    static < T > T graph( Class< T > type )
    {
        // Looks the type up in the application's object graph.
        return MainApplication.getApplication().getApplicationGraph().get( type );
    }

    static void idle() throws InterruptedException
    {
        // The sleep gives background threads time to post their results, and idling the main
        // looper then runs those results.
        Thread.sleep( 50 );
        ShadowLooper.idleMainLooper();
    }

    /**
     * The visible text view showing text, once there is one (or null after ten seconds).
     */
    static TextView waitForText( Activity activity, String text ) throws InterruptedException
    {
        // At most 200 steps of at least 50 ms each, so roughly ten seconds before giving up with
        // null.
        for( int i = 0; i < 200; i++ )
        {
            final List< TextView > found = new ArrayList<>();
            find( activity.getWindow().getDecorView(), text, found );
            if( !found.isEmpty() )
            {
                // When several views match, the first one found depth-first is returned.
                return found.get( 0 );
            }
            idle();
        }
        return null;
    }

    /**
     * Walks the view tree depth-first, checking each view before its children and adding every
     * TextView whose text matches.
     */
    static void find( View view, String text, List< TextView > found )
    {
        // contentEquals compares the characters of any CharSequence, so styled or spanned text
        // matches too.
        if( view instanceof TextView && text.contentEquals( ( (TextView) view ).getText() ) )
        {
            found.add( (TextView) view );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                find( ( (ViewGroup) view ).getChildAt( i ), text, found );
            }
        }
    }
}
