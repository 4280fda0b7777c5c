/*
 * Drives web sign-in end to end under Robolectric. Class setup rewrites project.json so the app
 * sees authenticationUsingWebView as true, and teardown writes the saved text back. The test opens
 * the sign-in dialog from the drawer and reads the URL its WebView loaded. It posts the form
 * itself to StandInServer, then hands the returned Location to the WebView's client as if the page
 * had navigated there. Three rounds share one activity: a cancel, an error redirect and a valid
 * login. Each round calls the helpers in the order open, submit, redirect, because redirect waits
 * for the fragment to be gone before the next open.
 */
package pridanix.mirum.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.auth.SignInTest.drawerItem;
import static pridanix.mirum.auth.SignInTest.get;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pridanix.mirum.R;
import pridanix.mirum.StandInServer;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.entitlement.EntitlementService;

/**
 * Sign-in through the project's web page, when project.json asks for it: the page is
 * answered as a browser would, and its aemm://auth redirect goes to the fragment's WebViewClient.
 */
@RunWith( RobolectricTestRunner.class )
public class WebSignInTest
{
    /**
     * The path is relative to the working directory, and the file is changed on disk while this
     * class runs, so anything else reading it meanwhile sees web sign-in turned on.
     */
    private static final Path PROJECT = Paths.get( "stubs/server/content/project.json" );

    /**
     * The untouched file text, read once in startServer and written back by restoreProject.
     */
    private static String _project;

    /**
     * The project asks for web sign-in before the app starts and reads its project info.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
        // Called once before this class starts the app and again in restoreProject for whichever
        // class starts it next.
        SignInTest.allowNextAppStart();
        _project = new String( Files.readAllBytes( PROJECT ), StandardCharsets.UTF_8 );
        // The replace only matches this exact spacing. If project.json is formatted differently,
        // the file is written back unchanged and isAuthenticationUsingWebView never becomes true
        // in the test.
        Files.write( PROJECT, _project.replace( "\"authenticationUsingWebView\": false", "\"authenticationUsingWebView\": true" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    @AfterClass
    public static void restoreProject() throws Exception
    {
        // Writes the original bytes back, so later classes see the project as shipped.
        Files.write( PROJECT, _project.getBytes( StandardCharsets.UTF_8 ) );
        SignInTest.allowNextAppStart();
    }

    @Test
    public void webSignInCompletesOnTheRedirectOrReportsItsCancelOrError() throws Exception
    {
        try
        {
            // One activity serves all three rounds; each round ends with the dialog fragment gone.
            final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
            final EntitlementService entitlements = get( EntitlementService.class );
            // Ensures the rewritten flag reached EntitlementService before the drawer's Sign In is
            // clicked, so the web fragment opens rather than another sign-in path.
            waitFor( entitlements::isAuthenticationUsingWebView );

            // Cancel on the page: only logged, no alert, still signed out.
            WebView web = openSignInPage( activity );
            // Robolectric's WebView records the URL but renders no page, so the form is never
            // shown and submit posts it directly.
            final Uri page = Uri.parse( shadowOf( web ).getLastLoadedUrl() );
            assertEquals( "/ent/webauth", page.getPath() );
            // redirectUrl arrives as a template, the app's scheme followed by a query-expansion
            // brace.
            assertTrue( page.getQueryParameter( "redirectUrl" ).startsWith( "aemm://auth{?" ) );
            redirect( activity, web, submit( page, "cancel=1" ) );
            // Null means no alert has been shown at all since the test began.
            assertNull( ShadowAlertDialog.getLatestAlertDialog() );
            assertFalse( entitlements.isAuthenticated() );

            // An error code in the redirect is reported.
            web = openSignInPage( activity );
            // Built by hand; the server plays no part in the error round.
            redirect( activity, web, "aemm://auth?errorCode=error&errorMessage=Denied&requestId=7" );
            final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals( activity.getString( R.string.authenticationWebError ), shadowOf( alert ).getMessage().toString() );
            // Dismissed so the third round's drawer click is not covered by the alert.
            alert.dismiss();

            // The right credentials: the project info then carries this device's token.
            web = openSignInPage( activity );
            // %40 is the form-encoded '@' of the address.
            final String location = submit( Uri.parse( shadowOf( web ).getLastLoadedUrl() ), "email=reader%40example.com&password=reader1" );
            // A success carries an empty errorCode; the location itself is the assertion message,
            // so a failure shows what the server sent back.
            assertTrue( location, location.startsWith( "aemm://auth?errorCode=&requestId=" ) );
            redirect( activity, web, location );
            // Sign Out only appears after the sign-in has finished, so isAuthenticated is checked
            // after this wait, not before.
            waitFor( () -> drawerItem( activity, "Sign Out" ) );
            assertTrue( entitlements.isAuthenticated() );
        }
        finally
        {
            // Runs even when an assertion failed, so other tests sharing the app graph start
            // signed out.
            if( get( AuthenticationModel.class ).isSignedIn() )
            {
                get( AuthenticationModel.class ).signOut().waitForCompletion();
            }
        }
    }

    /**
     * Requires a signed-out drawer, because it waits for the Sign In item. Returns the WebView of
     * a freshly opened fragment found by its tag.
     */
    private static WebView openSignInPage( CollectionActivity activity ) throws Exception
    {
        waitFor( () -> drawerItem( activity, "Sign In" ) ).performClick();
        final DialogFragment fragment = waitFor( () -> (DialogFragment) activity.getFragmentManager().findFragmentByTag( "WebViewAuthenticationFragment" ) );
        return (WebView) fragment.getView().findViewById( R.id.authentication_view );
    }

    /**
     * The platform hands the page's navigation to the client; the redirect closes the page.
     */
    private static void redirect( CollectionActivity activity, WebView web, String url ) throws Exception
    {
        // The assertion requires the client to return false for the given URL.
        assertFalse( shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, url ) );
        // The fragment leaving the manager is the sign that the client acted on the redirect.
        waitFor( () -> activity.getFragmentManager().findFragmentByTag( "WebViewAuthenticationFragment" ) == null );
    }

    /**
     * Posts the page's form as a browser would and returns where the server sends it.
     */
    private static String submit( Uri page, String fields ) throws Exception
    {
        // setDoOutput turns the request into a POST.
        final HttpURLConnection post = (HttpURLConnection) new URL( page.toString() ).openConnection();
        // Not following redirects leaves the 302 and its Location readable; following would try to
        // open the app's own scheme.
        post.setInstanceFollowRedirects( false );
        post.setDoOutput( true );
        try( OutputStream out = post.getOutputStream() )
        {
            out.write( ( fields + "&uuid=" + page.getQueryParameter( "uuid" ) + "&redirectUrl="
                         + URLEncoder.encode( page.getQueryParameter( "redirectUrl" ), "UTF-8" ) ).getBytes( StandardCharsets.UTF_8 ) );
        }
        // getResponseCode sends the body and reads the status.
        assertEquals( 302, post.getResponseCode() );
        return post.getHeaderField( "Location" );
    }
}
