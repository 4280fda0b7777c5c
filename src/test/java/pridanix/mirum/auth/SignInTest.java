/*
 * Drives sign-in through the drawer's dialog and through services taken from MainApplication's
 * application graph, against StandInServer. Before the class and after each test, the server is
 * started again for tests that stop it, and the database helper's instance counter is zeroed so
 * the next app start is allowed. The dialog helper fills both fields, clicks the positive button
 * and idles the main looper. signInRequests counts sign-in POSTs in the server log, to show that
 * checks made in the app send nothing. The tests cover error texts, entitlement cache resets at
 * sign-in and sign-out, the restart intent and the account links.
 */
package pridanix.mirum.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.findText;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.AppScreen;
import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.StandInServer;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.entitlement.EntitlementException;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.persistence.ApplicationOpenHelper;

/**
 * Native sign-in, sign-out and the sign-in dialog's links, from the drawer of the app's start
 * screen.
 */
@RunWith( RobolectricTestRunner.class )
public class SignInTest
{
    /**
     * A single product id, used as the entitlement query for a protected item.
     */
    static final List< String > PROTECTED = Collections.singletonList( "com.sample.protected" );

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
        // Clears any count left before the class, so its first app start goes ahead.
        allowNextAppStart();
    }

    @After
    public void afterTest() throws Exception
    {
        // Restarts the server after tests that stop it; start() does nothing while it is still
        // running.
        StandInServer.start();
        allowNextAppStart();
    }

    /**
     * Each test starts MainApplication in one class loader, where the database helper counts its
     * instances process-wide.
     */
    public static void allowNextAppStart() throws Exception
    {
        // Reflection reaches the private static counter, and get(null) works because the field is
        // static. Zeroing it keeps a count left by an earlier test's app from carrying into the
        // next one.
        final Field count = ApplicationOpenHelper.class.getDeclaredField( "_instanceCount" );
        count.setAccessible( true );
        ( (AtomicInteger) count.get( null ) ).set( 0 );
    }

    @Test
    public void rightCredentialsSignInAndTheDrawerOffersSignOut() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final EntitlementService entitlements = get( EntitlementService.class );
        // A refresh while signed out stores a non-entitlement, which the assertion reads back.
        entitlements.refreshEntitlements( PROTECTED );
        assertFalse( entitlements.getExistingEntitlement( PROTECTED ).isEntitlement() );

        final View dialog = openSignInDialog( activity );
        signIn( dialog, "reader@example.com", "reader1" );
        // The drawer offers Sign Out once the sign-in has finished, and by then the dialog
        // fragment must be gone.
        waitFor( () -> drawerItem( activity, "Sign Out" ) );
        assertNull( activity.getFragmentManager().findFragmentByTag( "AuthDialog" ) );
        assertTrue( entitlements.isAuthenticated() );

        // The non-entitlement cached before the sign-in is dropped, so the next check asks again.
        assertNull( entitlements.getExistingEntitlement( PROTECTED ) );
        // A new refresh as the signed-in reader now grants the protected item.
        entitlements.refreshEntitlements( PROTECTED );
        assertTrue( entitlements.getExistingEntitlement( PROTECTED ).isEntitlement() );
    }

    @Test
    public void signInDialogShowsItsOwnErrorTexts() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final View dialog = openSignInDialog( activity );
        final TextView error = dialog.findViewById( R.id.auth_error_text );
        // The number of sign-in POSTs already in the server log. Later counts are compared with
        // it.
        final int requests = signInRequests();

        // An empty user name with a valid password shows the bad-username text, and the error view
        // must be visible.
        signIn( dialog, "", "reader1" );
        assertEquals( activity.getString( R.string.authenticationBadUsername ), error.getText().toString() );
        assertEquals( View.VISIBLE, error.getVisibility() );
        signIn( dialog, "reader@example.com", "" );
        assertEquals( activity.getString( R.string.authenticationNoPassword ), error.getText().toString() );
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
        // Kept so the real network can be restored after the offline attempt.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network, broadcasting CONNECTIVITY_ACTION and idling the looper puts
        // the device offline for the next attempt.
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        activity.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
        ShadowLooper.idleMainLooper();
        signIn( dialog, "reader@example.com", "reader1" );
        assertEquals( activity.getString( R.string.authenticationNoNetwork ), error.getText().toString() );
        // None of the three attempts so far may have reached the server.
        assertEquals( "empty fields and no network stop before any request", requests, signInRequests() );
        shadowOf( connectivity ).setActiveNetworkInfo( network );
        activity.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
        ShadowLooper.idleMainLooper();

        final String refused = activity.getString( R.string.authenticationFailedNotTemporary );
        // A wrong password reaches the server exactly once and comes back as a non-temporary
        // failure.
        signIn( dialog, "reader@example.com", "wrong" );
        waitFor( () -> refused.equals( error.getText().toString() ) );
        assertEquals( requests + 1, signInRequests() );

        // The server out of reach is a temporary failure.
        StandInServer.stop();
        // With the server stopped the request itself cannot complete, which must show the
        // temporary-failure text and leave the reader signed out.
        final String temporary = activity.getString( R.string.authenticationFailedTemporary );
        signIn( dialog, "reader@example.com", "reader1" );
        waitFor( () -> temporary.equals( error.getText().toString() ) );
        assertFalse( get( AuthenticationModel.class ).isSignedIn() );
    }

    @Test
    public void aSecondTapWhileTheSignInRunsLeavesNoSpinnerBehind() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final View dialog = openSignInDialog( activity );
        final DialogFragment auth = (DialogFragment) activity.getFragmentManager().findFragmentByTag( "AuthDialog" );
        ( (EditText) dialog.findViewById( R.id.auth_edit_id ) ).setText( "reader@example.com" );
        ( (EditText) dialog.findViewById( R.id.auth_edit_password ) ).setText( "reader1" );
        // The first tap's click still waits in the main looper when the second tap comes.
        final View button = dialog.findViewById( R.id.auth_button_positive );
        // The touch point is the button's centre in window coordinates. For example, a button at
        // (40, 300) that is 200 wide and 48 high is hit at (140, 324).
        final int[] at = new int[ 2 ];
        button.getLocationInWindow( at );
        final float x = at[ 0 ] + button.getWidth() / 2f, y = at[ 1 ] + button.getHeight() / 2f;
        final long time = SystemClock.uptimeMillis();
        // The down and up events go to the dialog's window rather than to the button, so they pass
        // through normal touch routing.
        auth.getDialog().dispatchTouchEvent( MotionEvent.obtain( time, time, MotionEvent.ACTION_DOWN, x, y, 0 ) );
        auth.getDialog().dispatchTouchEvent( MotionEvent.obtain( time, time + 50, MotionEvent.ACTION_UP, x, y, 0 ) );
        AppScreen.tap( auth.getDialog(), button );

        // Done only when a session exists and the dialog fragment has been removed.
        waitFor( () -> get( AuthenticationModel.class ).isSignedIn() && activity.getFragmentManager().findFragmentByTag( "AuthDialog" ) == null );
        assertEquals( "", ( (TextView) dialog.findViewById( R.id.auth_error_text ) ).getText().toString() );
        final DialogFragment spinner = (DialogFragment) activity.getFragmentManager().findFragmentByTag( "AuthProgressDialog" );
        // Passes if the progress fragment was removed or its dialog no longer shows.
        assertTrue( "a sign-in progress dialog still shows", spinner == null || !spinner.getDialog().isShowing() );
    }

    @Test
    public void signOutFromTheDrawerDropsTheSessionAndRestartsAtTheTopLevelContent() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final EntitlementService entitlements = get( EntitlementService.class );
        get( AuthenticationModel.class ).signIn( "reader@example.com", "reader1" ).waitForCompletion();
        // The token is kept so the server's side of the sign-out can be checked at the end.
        final String token = entitlements.getAssociatedToken();
        // Two products are cached, so the sign-out must clear both.
        entitlements.refreshEntitlements( Arrays.asList( "com.sample.protected", "com.sample.all" ) );
        assertTrue( entitlements.getExistingEntitlement( PROTECTED ).isEntitlement() );

        waitFor( () -> drawerItem( activity, "Sign Out" ) );
        AppScreen.openDrawer( activity );
        AppScreen.tap( activity, drawerItem( activity, "Sign Out" ) );
        waitFor( () -> drawerItem( activity, "Sign In" ) );
        assertNull( entitlements.getAssociatedToken() );
        assertNull( entitlements.getExistingEntitlement( PROTECTED ) );
        assertNull( entitlements.getExistingEntitlement( Collections.singletonList( "com.sample.all" ) ) );
        // The restart is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        final Intent restart = waitFor( () -> shadowOf( MainApplication.getApplication() ).getNextStartedActivity() );
        assertEquals( CollectionActivity.class.getName(), restart.getComponent().getClassName() );
        // The restart carries a LoadAt of type top-level content in its "load_at" extra.
        assertEquals( LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ( (LoadAt) restart.getSerializableExtra( "load_at" ) ).getType() );
        // The restarted screen shows the top-level grid, as the launcher does.
        AppScreen.card( Robolectric.buildActivity( CollectionActivity.class, restart ).setup().get(), "Welcome to the harbour" );

        // The server ended the session too.
        try
        {
            // Reusing the old token must throw EntitlementException with UNAUTHORIZED. If the call
            // returns, the AssertionError below ends the test.
            entitlements.authenticateWithToken( token );
            throw new AssertionError( "the signed-out token was accepted" );
        }
        catch( EntitlementException e )
        {
            assertEquals( ViewerExceptionCode.UNAUTHORIZED, e.getErrorCode() );
        }
    }

    @Test
    public void forgotPasswordAndCreateAccountOpenTheProjectsPages() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        final EntitlementService entitlements = get( EntitlementService.class );
        // The forgot-password URL may not be available at once, so it is polled. The
        // create-account URL is read after it.
        final String forgot = waitFor( entitlements::getForgotPasswordUrl );
        final String register = entitlements.getCreateAccountUrl();
        assertTrue( forgot.endsWith( "/forgot.html" ) && register.endsWith( "/register.html" ) );
        for( String page : Arrays.asList( forgot, register ) )
        {
            // Registers the browser for exactly these two URLs, so each click has an activity to
            // start.
            shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( page ) ), browser );
        }
        final View dialog = openSignInDialog( activity );

        dialog.findViewById( R.id.auth_forgot_password ).performClick();
        // Each click starts a view intent whose data is that page's URL.
        assertEquals( forgot, shadowOf( activity ).getNextStartedActivity().getDataString() );
        dialog.findViewById( R.id.auth_create_account ).performClick();
        assertEquals( register, shadowOf( activity ).getNextStartedActivity().getDataString() );
    }

    /**
     * Looks a service up in the running app's graph, the same graph the app itself uses.
     */
    static < T > T get( Class< T > type )
    {
        return MainApplication.getApplication().getApplicationGraph().get( type );
    }

    /**
     * Taps the drawer's "Sign In" and returns the content of the native sign-in dialog.
     */
    static View openSignInDialog( CollectionActivity activity ) throws Exception
    {
        // Polls for the Sign In item and clicks it, then polls for the dialog fragment tagged
        // AuthDialog.
        waitFor( () -> drawerItem( activity, "Sign In" ) ).performClick();
        final DialogFragment fragment = waitFor( () -> (DialogFragment) activity.getFragmentManager().findFragmentByTag( "AuthDialog" ) );
        // The id field's root view is the dialog's whole content, so later lookups by id can reach
        // every field from it.
        return fragment.getDialog().findViewById( R.id.auth_edit_id ).getRootView();
    }

    private static void signIn( View dialog, String user, String password )
    {
        ( (EditText) dialog.findViewById( R.id.auth_edit_id ) ).setText( user );
        ( (EditText) dialog.findViewById( R.id.auth_edit_password ) ).setText( password );
        dialog.findViewById( R.id.auth_button_positive ).performClick();
        // Idling runs the work the click posts to the main looper. Server replies may come later,
        // and callers wait for them.
        ShadowLooper.idleMainLooper();
    }

    private static int signInRequests() throws IOException
    {
        // Reads the file that StandInServer sends the server's output to.
        final String log = new String( Files.readAllBytes( Paths.get( "target/stand-in-server.log" ) ), StandardCharsets.UTF_8 );
        // A split with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the occurrences. A log with two such lines splits into three parts, giving 2.
        return log.split( "POST /ent/SignInWithCredentials", -1 ).length - 1;
    }

    static TextView drawerItem( CollectionActivity activity, String text )
    {
        // Searches only the drawer's list container for a view with the given text.
        return findText( activity.findViewById( R.id.drawer_list_container ), text );
    }
}
