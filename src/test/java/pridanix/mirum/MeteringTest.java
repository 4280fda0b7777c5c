package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.find;
import static pridanix.mirum.AppScreen.findAll;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.tapCard;
import static pridanix.mirum.AppScreen.texts;
import static pridanix.mirum.AppScreen.waitFor;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.paywall.PaywallView;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.entitlement.ArticlePreviewResponse;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.webview.DpsSystemWebView;

/**
 * A metered article shown for the dwell time (5 s in application_settings) counts as a
 * preview with the server, and the metering toast tells the reader; once the server's threshold
 * of previews is used up, another metered article shows the paywall.
 */
@RunWith( RobolectricTestRunner.class )
public class MeteringTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void meteredArticlesArePreviewedUntilThePreviewsAreUsedUp() throws Exception
    {
        final CollectionActivity activity = startApp();
        final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class );
        // The threshold comes from the server's preview response; with two previews, the remaining
        // counts below are 1 and then 0.
        assertEquals( "project.json", 2, entitlements.getArticlePreviewResponse().threshold );

        tapCard( activity, "Night market guide" );
        final long shown = showPage( activity, "Night market guide" );
        assertTrue( waitFor( () -> ShadowToast.getTextOfLatestToast() ).startsWith( "You are reading a free preview from " ) );
        ArticlePreviewResponse preview = waitFor( () -> counted( entitlements, "metered" ) );
        // Measured from the moment onPageFinished was fired, so the preview cannot have been
        // counted before the dwell time.
        assertTrue( "counted after the dwell", System.currentTimeMillis() - shown >= 5000 );
        assertEquals( 1, preview.remainingPreviews );

        BrowseAndNavigateTest.back( activity );
        BrowseAndNavigateTest.scrollDown( activity );
        tapCard( activity, "More to read" );
        tapCard( activity, "Harbour market" );
        showPage( activity, "Harbour market" );
        assertEquals( 0, waitFor( () -> counted( entitlements, "market" ) ).remainingPreviews );

        // Opened again, the third metered article is behind the paywall.
        final CollectionActivity again = startApp();
        BrowseAndNavigateTest.scrollDown( again );
        tapCard( again, "More to read" );
        tapCard( again, "Tide tables" );
        final PaywallView paywall = waitFor( () -> {
            for( PaywallView view : findAll( again.getWindow().getDecorView(), PaywallView.class ) )
            {
                // Several paywalls may be in the tree; the one whose first text is the article
                // title belongs to Tide tables.
                if( texts( view ).get( 0 ).equals( "Tide tables" ) )
                {
                    return view;
                }
            }
            return null;
        } );
        assertEquals( "the paywall and no content", 1, ( (ArticleView) paywall.getParent() ).getChildCount() );
    }

    /** The platform reports the article's page loaded; returns when. */
    private static long showPage( CollectionActivity activity, String title ) throws Exception
    {
        final WebView web = waitFor( () -> {
            for( ArticleView article : findAll( activity.getWindow().getDecorView(), ArticleView.class ) )
            {
                final DpsSystemWebView view = find( article, DpsSystemWebView.class );
                if( view != null && texts( article ).contains( title ) )
                {
                    return view;
                }
            }
            return null;
        } );
        // The shadow WebView does not call its client by itself, so the test fires onPageFinished
        // with the last loaded URL, as if the page had finished.
        shadowOf( web ).getWebViewClient().onPageFinished( web, shadowOf( web ).getLastLoadedUrl() );
        return System.currentTimeMillis();
    }

    private static ArticlePreviewResponse counted( EntitlementService entitlements, String article )
    {
        final ArticlePreviewResponse preview = entitlements.getArticlePreviewResponse();
        // Returning null until the URN is listed keeps waitFor polling; for example, article
        // "metered" is looked for as urn:sample:Article:metered.
        return preview.consumedPreviews.contains( "urn:sample:Article:" + article ) ? preview : null;
    }
}
