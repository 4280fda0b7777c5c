/*
 * Opens the article's card through the real app under Robolectric, then checks what reached disk
 * and what the web view was given. The loaded URL is a file URL, so its parent folder is the
 * unpacked package, whose files are checked, and the folder above it holds the shared resource.
 * The test then plays the platform's page-finished callback itself and waits for the splash to
 * leave the article.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.find;
import static pridanix.mirum.AppScreen.waitFor;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.webview.DpsSystemWebView;

/**
 * Tapping an HTML article's card downloads its package and its shared resource, and shows its
 * index page in the article web view behind the splash screen until the page has loaded.
 */
@RunWith( RobolectricTestRunner.class )
public class ReadHtmlArticleTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        // Once for the class, before the app starts.
        StandInServer.start();
    }

    @Test
    public void htmlArticleDownloadsItsPackageAndSharedResourcesAndShowsItsIndexPage() throws Exception
    {
        final CollectionActivity activity = AppScreen.startApp();
        AppScreen.tapCard( activity, "Welcome to the harbour" );
        final View screen = activity.getWindow().getDecorView();
        final WebView web = waitFor( () -> find( screen, DpsSystemWebView.class ) );
        final String url = shadowOf( web ).getLastLoadedUrl();
        // Uri.getPath drops the file scheme, so a URL ending in /x/index.html gives the folder x.
        final File root = new File( Uri.parse( url ).getPath() ).getParentFile();
        assertTrue( url.endsWith( "/index.html" ) );
        assertFalse( "the local page's scripts reach no other origin", web.getSettings().getAllowUniversalAccessFromFileURLs() );
        assertTrue( new File( root, "style.css" ).isFile() && new File( root, "img/photo.png" ).isFile() );
        assertTrue( new File( root, "manifest.xml" ).isFile() && new File( root, "manifest.json" ).isFile() );
        // Looked for under the folder above the package rather than in the package itself.
        assertNotNull( "the shared resource is stored in its own folder", AppScreen.findFile( root.getParentFile(), "fonts.css" ) );
        View page = web;
        // Climbs from the web view to its enclosing ArticleView, so the splash is looked for in
        // this article only.
        while( !( page instanceof ArticleView ) )
        {
            page = (View) page.getParent();
        }
        final View article = page;
        assertEquals( View.VISIBLE, find( article, SplashScreenView.class ).getVisibility() );

        // The platform reports the page loaded: the bridge scripts go in and the splash leaves.
        shadowOf( web ).getWebViewClient().onPageFinished( web, url );
        // A non-empty last evaluated script shows scripts were injected once the page finished.
        assertTrue( shadowOf( web ).getLastEvaluatedJavascript().length() > 0 );
        // Waits until no SplashScreenView is found under the article, so the splash must leave the
        // view tree, not just hide.
        waitFor( () -> find( article, SplashScreenView.class ) == null ? true : null );
    }
}
