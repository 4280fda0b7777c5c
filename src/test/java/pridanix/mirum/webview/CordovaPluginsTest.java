/*
 * Starts the app at CollectionActivity, clicks the trusted article's card, and calls its Cordova
 * plug-ins directly through the web view's PluginManager. answer hands execute a recording
 * CallbackContext, then alternates a short sleep with draining the main looper until a result
 * arrives, which catches both immediate and background answers. openArticle and webViewOf poll the
 * view tree the same way, and CordovaBridgeTest reuses them. The assertions depend on their order,
 * because earlier calls complete the sub-collection and the rate-limit counts carry over between
 * calls.
 */
package pridanix.mirum.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.entitlement.EntitlementService;

/**
 * The trusted HTML article, opened from the app's start, gets the config.xml plug-ins; each action
 * answers its callback as the Cordova bridge would see it, and the sign-in calls and entitlement refreshes are
 * rate limited.
 */
@RunWith( RobolectricTestRunner.class )
public class CordovaPluginsTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void thePluginsOfATrustedArticleAnswerWithTheAppsValues() throws Exception
    {
        final DpsSystemWebView webView = openArticle( "Welcome to the harbour" );
        // The one PluginManager read here serves every call below, so plug-in state persists
        // across them.
        final PluginManager plugins = webView.getWebViewContext().getDpsAbstractWebView()._dpsCordovaWebView.getPluginManager();

        assertEquals( "{\"id\":\"pridanix.mirum\",\"version\":\"1.0\",\"runtimeVersion\":\"1.0\"}",
                      call( plugins, "CQMApplication", "getApplicationInfo", "[]" ) );
        // A watch action answers NO_RESULT at first; it is compared by ordinal because getStatus
        // returns an int.
        assertEquals( PluginResult.Status.NO_RESULT.ordinal(),
                      answer( plugins, "CQMApplication", "watchApplicationInfo", "[]" ).getStatus() );
        assertEquals( "{\"class\":\"Phone\"}", call( plugins, "CQMDevice", "getDeviceInfo", "[]" ) );

        final String info = call( plugins, "CQMContext", "getInfo", "[]" );
        // The JSON is the assertion message, so a failure prints the whole answer.
        assertTrue( info, info.contains( "\"type\":\"article\"" ) && info.contains( "Welcome to the harbour" ) );
        assertTrue( info, info.contains( "\"collection\":{\"id\":\"urn:sample:view:top\"" ) );
        // The collection's children, asked for by its id, version and visibility hash; another version is out of date.
        final JSONObject collection = new JSONObject( info ).getJSONObject( "collection" );
        final JSONObject metadata = collection.getJSONObject( "metadata" );
        // getChildren takes [id, version, visibilityHash] exactly as getInfo reported them; the
        // same array serves getNextPage and, once its version is changed, the stale case.
        final JSONArray page = new JSONArray().put( collection.getString( "id" ) ).put( metadata.getString( "version" ) )
                                              .put( metadata.getString( "visibilityHash" ) );
        final String children = call( plugins, "CQMContext", "getChildren", page.toString() );
        assertTrue( children, children.startsWith( "{\"hasNextPage\":false,\"entities\":[{\"id\":\"urn:sample:Article:free\"" )
                              && children.contains( "\"id\":\"urn:sample:view:more\"" ) && children.endsWith( "\"parentVisibilityHash\":\"\"}" ) );
        assertTrue( call( plugins, "CQMContext", "getNextPage", page.toString() ).startsWith( "{\"hasNextPage\":false" ) );
        // put(1, "0") overwrites the version in place, so the request names a version that is not
        // the current one and gets an error code instead of a page.
        assertEquals( "73", call( plugins, "CQMContext", "getChildren", page.put( 1, "0" ).toString() ) );
        // Entities are asked for by bare name and type, not by their URN.
        assertTrue( call( plugins, "CQMContext", "getEntity", "[\"metered\",\"article\",false]" )
                            .contains( "\"title\":\"Night market guide\"" ) );
        assertTrue( call( plugins, "CQMContext", "getEntity", "[\"top\",\"view\",true]" ).contains( "\"title\":\"Top stories\"" ) );
        // The sub-collection is a shell until asked for: the update check completes it.
        assertTrue( call( plugins, "CQMContext", "getEntity", "[\"more\",\"view\",false]" ).contains( "\"title\":\"More to read\"" ) );
        // Its elements page stored its articles as shells, as the top-level page did the banner.
        assertTrue( call( plugins, "CQMContext", "getEntity", "[\"tides\",\"article\",false]" ).contains( "\"title\":\"Tide tables\"" ) );
        assertTrue( call( plugins, "CQMContext", "getEntity", "[\"promo\",\"banner\",false]" ).contains( "\"title\":\"Subscribe" ) );
        // An unknown name and an unsupported type each answer with a different error code.
        assertEquals( "61", call( plugins, "CQMContext", "getEntity", "[\"none\",\"view\",false]" ) );
        assertEquals( "71", call( plugins, "CQMContext", "getEntity", "[\"top\",\"layout\",false]" ) );
        // The thumbnail answer is a JSON string holding a file URL, hence the leading quote.
        assertTrue( call( plugins, "CQMContext", "getThumbnailImage", "[100,100,\"urn:sample:Article:free\"]" ).startsWith( "\"file:" ) );
        assertEquals( "11", call( plugins, "CQMContext", "getBackgroundImage", "[100,100,\"urn:sample:Article:free\"]" ) );
        assertEquals( "{\"pageNumber\":0,\"totalPageCount\":1}", call( plugins, "CQMContext", "getContentLocation", "[]" ) );

        assertEquals( "{\"isAuthenticated\":false}", call( plugins, "CQMUser", "getUserInfo", "[]" ) );
        final PluginResult watch = answer( plugins, "CQMUser", "watchUserInfo", "[]" );
        assertTrue( watch.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && watch.getKeepCallback() );
        assertEquals( "12", call( plugins, "CQMUser", "signOut", "[]" ) );
        // The page's cordova.js calls through the bridge, which the web view runs on a thread of its own.
        final ExposedJsApi bridge = (ExposedJsApi) shadowOf( webView ).getJavascriptInterface( "_cordovaNative" );
        // The listener does nothing; only the string result that onJsPrompt sets is read.
        final JsPromptResult init = new JsPromptResult( result -> { } );
        // A gap_init prompt is how cordova.js starts the bridge, and the prompt's answer is the
        // secret that exec and retrieveJsMessages require.
        webView.getWebChromeClient().onJsPrompt( webView, "file:///", "", "gap_init:0", init );
        final int secret = Integer.parseInt( init.getStringResult() );
        // exec runs on a thread of its own, as when the web view calls the bridge; get() waits for
        // it to return.
        final String sent = Executors.newSingleThreadExecutor()
                                     .submit( () -> bridge.exec( secret, "CQMUser", "launchSignInUX", "CQMUser1", "[]" ) ).get();
        // exec can return queued messages itself; if it returned none, the answer is fetched
        // through retrieveJsMessages by waitFor.
        final String answer = sent != null ? sent : waitFor( () -> bridge.retrieveJsMessages( secret, false ) );
        // The bridge's success message for callback CQMUser1, carrying the string OK.
        assertTrue( answer, answer.contains( "S01 CQMUser1 sOK" ) );
        // Exactly one AuthDialog fragment, so the sign-in screen opened once.
        assertEquals( 1, ( (Activity) webView.getContext() ).getFragmentManager().getFragments().stream()
                                                            .filter( dialog -> "AuthDialog".equals( dialog.getTag() ) ).count() );
        // Ten token checks a minute reach the entitlement service (which refuses the token: 43);
        // the eleventh is refused at once (42).
        for( int i = 0; i < 10; i++ )
        {
            // Every call counts toward the limit, even though the service refuses the token.
            assertEquals( "43", call( plugins, "CQMUser", "setAuthToken", "[\"not-a-token\"]" ) );
        }
        assertEquals( "42", call( plugins, "CQMUser", "setAuthToken", "[\"not-a-token\"]" ) );
        // refreshSignIn is refused as well, so it shares the limit that setAuthToken exhausted.
        assertEquals( "42", call( plugins, "CQMUser", "refreshSignIn", "[]" ) );
        // An empty token gets its own code even with the limit reached, so it is turned away
        // before the limit is checked.
        assertEquals( "10", call( plugins, "CQMUser", "setAuthToken", "[\"\"]" ) );

        // The sub-collection (completed above) sells com.sample.protected. With no cached answer each call refreshes
        // the entitlements: 25 a minute, the 26th is refused (21); a cached answer needs no refresh and still comes.
        final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class );
        final String more = "[[[\"collection\",\"more\"]]]";
        final String notEntitled = "[{\"entityName\":\"more\",\"isEntitled\":false}]";
        for( int i = 0; i < 25; i++ )
        {
            // Clearing the cached refusals makes each call refresh, and every refresh counts
            // toward the 25.
            entitlements.clearNonEntitlements();
            assertEquals( notEntitled, call( plugins, "CQMContext", "getEntitlementInfo", more ) );
        }
        // Without clearing, the cached answer from the previous call is returned and no refresh is
        // needed.
        assertEquals( notEntitled, call( plugins, "CQMContext", "getEntitlementInfo", more ) );
        entitlements.clearNonEntitlements();
        // The cache is empty again, so this call needs a refresh and the limit is already used up.
        assertEquals( "21", call( plugins, "CQMContext", "getEntitlementInfo", more ) );
    }

    /**
     * The message of the first answer the action sends, waiting for actions that answer from the
     * background.
     */
    static String call( PluginManager plugins, String service, String action, String args ) throws Exception
    {
        return answer( plugins, service, action, args ).getMessage();
    }

    static PluginResult answer( PluginManager plugins, String service, String action, String args ) throws Exception
    {
        final CordovaPlugin plugin = plugins.getPlugin( service );
        // The callback is bound to the plug-in's own web view, as the bridge would build it.
        final Callback callback = new Callback( plugin.webView );
        // execute returns false for an action the plug-in does not know, and the message names
        // service.action.
        assertTrue( service + "." + action, plugin.execute( action, new JSONArray( args ), callback ) );
        // Up to 200 rounds of 50 ms sleeps, about ten seconds, for answers sent from background
        // threads or posted to the main looper.
        for( int i = 0; i < 200 && callback.results.isEmpty(); i++ )
        {
            idle();
        }
        assertTrue( service + "." + action + " answers", !callback.results.isEmpty() );
        // Only the first result counts; later updates on kept callbacks are ignored.
        return callback.results.get( 0 );
    }

    /**
     * Opens the card with the title from the launcher and returns the article's web view.
     */
    static DpsSystemWebView openArticle( String title ) throws Exception
    {
        // setup takes the activity through create, start and resume, so its view tree exists.
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        // Cards appear only after the collection loads, so the tree is searched again after each
        // idle; if no card appears within 200 rounds, webViewOf fails with its own error.
        for( int i = 0; i < 200; i++ )
        {
            final CardView card = find( activity.getWindow().getDecorView(), CardView.class, title );
            if( card != null )
            {
                card.performClick();
                break;
            }
            idle();
        }
        return webViewOf( activity, title );
    }

    /**
     * The web view of the article with the title, once the activity shows it.
     */
    static DpsSystemWebView webViewOf( Activity activity, String title ) throws Exception
    {
        for( int i = 0; i < 200; i++ )
        {
            final List< DpsSystemWebView > webViews = new ArrayList<>();
            findAll( activity.getWindow().getDecorView(), webViews );
            for( DpsSystemWebView webView : webViews )
            {
                // Web views with no context yet are skipped, and the title tells articles apart,
                // since CordovaBridgeTest looks up a second one in the same activity.
                if( webView.getWebViewContext() != null && webView.getWebViewContext().getContentElement().getTitle().equals( title ) )
                {
                    return webView;
                }
            }
            idle();
        }
        throw new AssertionError( "the article's web view is not shown" );
    }

    static void idle() throws InterruptedException
    {
        // The sleep gives background work time to post its results, which idleMainLooper then runs
        // on the test thread.
        Thread.sleep( 50 );
        ShadowLooper.idleMainLooper();
    }

    private static void findAll( View view, List< DpsSystemWebView > found )
    {
        // A web view is itself a ViewGroup, so the search also descends into it after adding it.
        if( view instanceof DpsSystemWebView )
        {
            found.add( (DpsSystemWebView) view );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                findAll( ( (ViewGroup) view ).getChildAt( i ), found );
            }
        }
    }

    /**
     * The first view of the type (holding a text view with the text, if given).
     */
    private static < T extends View > T find( View view, Class< T > type, String text )
    {
        // A view matches when it has the type and, if text is given, contains some TextView and
        // some TextView below it shows exactly that text; a null text makes the nested find a
        // presence check only.
        if( type.isInstance( view ) && ( text == null || find( view, TextView.class, null ) != null && has( view, text ) ) )
        {
            return type.cast( view );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                // Depth-first: the first match in child order wins.
                final T found = find( ( (ViewGroup) view ).getChildAt( i ), type, text );
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean has( View view, String text )
    {
        // contentEquals compares against whatever CharSequence the view holds, which may be styled
        // text rather than a String.
        if( view instanceof TextView && text.contentEquals( ( (TextView) view ).getText() ) )
        {
            return true;
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                if( has( ( (ViewGroup) view ).getChildAt( i ), text ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the results a plug-in sends back, as the bridge would queue them for the page.
     */
    static final class Callback extends CallbackContext
    {
        /**
         * Copy-on-write, because plug-ins may send from background threads while answer reads the
         * list on the test thread.
         */
        final List< PluginResult > results = new CopyOnWriteArrayList<>();

        Callback( CordovaWebView webView )
        {
            // The callback id is fixed; results are kept in the list and never reach the page.
            super( "test", webView );
        }

        @Override
        public void sendPluginResult( PluginResult result )
        {
            results.add( result );
        }
    }
}
