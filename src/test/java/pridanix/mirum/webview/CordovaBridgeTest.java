package pridanix.mirum.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.InAppBrowserActivity;
import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.ExtensibilityUtils;
import pridanix.mirum.utils.PreferencesService;

/**
 * The article's JavaScript bridge: page events through _adobedps_native_overlay, the scripts
 * injected when a page has loaded, the plug-in scripts served only for trusted content, and the
 * trust gate itself (the article's mark, overridden by the EnableExtensibility preference).
 */
@RunWith( RobolectricTestRunner.class )
public class CordovaBridgeTest
{
    private static final String PLUGIN_JS = "file:///android_asset/www/plugins/cqm/user.js";

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void pageEventsReachTheViewerAndOnlyTrustedContentGetsThePlugins() throws Exception
    {
        final DpsSystemWebView trusted = CordovaPluginsTest.openArticle( "Welcome to the harbour" );
        final Activity activity = (Activity) trusted.getContext();

        // A touch the page consumed (a scroll inside it) stays with the web view.
        final DpsWebViewJavascriptInterface bridge =
                (DpsWebViewJavascriptInterface) shadowOf( trusted ).getJavascriptInterface( "_adobedps_native_overlay" );
        bridge.jsEvent( "touchstart", 0, 0, 100, 100, false );
        bridge.jsEvent( "touchmove", 0, 40, 100, 140, true );
        assertEquals( GestureTarget.WEBVIEW, trusted.getGestureTarget() );
        bridge.jsEvent( "touchend", 0, 40, 100, 140, true );
        CordovaPluginsTest.idle();

        // window.open of a web page opens the in-app browser.
        bridge.openInNewWindow( "https://example.com/page.html" );
        final Intent browser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( InAppBrowserActivity.class.getName(), browser.getComponent().getClassName() );
        assertEquals( "https://example.com/page.html", browser.getStringExtra( "url" ) );

        // A loaded page gets the bridge scripts, then (being the page shown) its onAppear call.
        trusted.getWebViewClient().onPageFinished( trusted, "file:///article/index.html" );
        assertTrue( shadowOf( trusted ).getLastEvaluatedJavascript().contains( "window.onAppear()" ) );

        // Listed plug-in scripts are served from the assets for trusted content only.
        final WebResourceResponse served = trusted.getWebViewClient().shouldInterceptRequest( trusted, PLUGIN_JS );
        assertNotNull( served );
        assertTrue( served.getData().read() > 0 );
        final DpsPluginJSInterceptor interceptor = graph( DpsPluginJSInterceptor.class );
        assertEquals( "www/cordova.js", interceptor.getPluginJSAssetPath( "file:///article/cordova.js" ) );
        assertNull( interceptor.getPluginJSAssetPath( "file:///article/plugins/cqm/other.js" ) );

        final DpsSystemWebView untrusted = CordovaPluginsTest.webViewOf( activity, "Night market guide" );
        assertNull( untrusted.getWebViewContext().getDpsAbstractWebView()._dpsCordovaWebView.getPluginManager().getPlugin( "CQMUser" ) );
        final WebResourceResponse notServed = untrusted.getWebViewClient().shouldInterceptRequest( untrusted, PLUGIN_JS );
        assertTrue( notServed == null || !"application/javascript".equals( notServed.getMimeType() ) );

        // The EnableExtensibility preference, when set, decides over the article's mark.
        final ExtensibilityUtils extensibility = graph( ExtensibilityUtils.class );
        final PreferencesService preferences = graph( PreferencesService.class );
        final ContentElement< ? > trustedArticle = trusted.getWebViewContext().getContentElement();
        final ContentElement< ? > untrustedArticle = untrusted.getWebViewContext().getContentElement();
        assertTrue( extensibility.isExtensibilityEnabled( trustedArticle ) );
        assertFalse( extensibility.isExtensibilityEnabled( untrustedArticle ) );
        preferences.setBoolean( "EnableExtensibility", false );
        assertFalse( extensibility.isExtensibilityEnabled( trustedArticle ) );
        preferences.setBoolean( "EnableExtensibility", true );
        assertTrue( extensibility.isExtensibilityEnabled( untrustedArticle ) );
    }

    private static < T > T graph( Class< T > type )
    {
        return MainApplication.getApplication().getApplicationGraph().get( type );
    }
}
