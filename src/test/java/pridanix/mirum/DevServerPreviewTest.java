package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.model.vo.ArticleDescriptor;

/**
 * Developers preview the articles of a development server.
 */
@RunWith( RobolectricTestRunner.class )
public class DevServerPreviewTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void developmentServerArticleOpensFromItsUrl() throws Exception
    {
        final String server = "127.0.0.1:" + StandInServer.PORT;
        final Intent intent = new Intent( RuntimeEnvironment.getApplication(), CollectionActivity.class );
        // Casting null gives the argument the ArrayList type, which fixes the constructor that is
        // called.
        intent.putExtra( "load_at", new LoadAt( LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, server, (java.util.ArrayList< ArticleDescriptor >) null ) );
        intent.putExtra( "phonegapServer", server );
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class, intent ).setup().get();

        assertEquals( "http://" + server + "/eds/publication/sample/Article/free/contents/index.html", waitForPage( activity ) );
    }

    static String waitForPage( CollectionActivity activity ) throws InterruptedException
    {
        String url = null;
        // Each round sleeps 50 ms and then runs whatever is due on the main looper; it returns
        // null if no page loads in time.
        for( int i = 0; i < 400 && url == null; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
            url = loadedUrl( activity.getWindow().getDecorView() );
        }
        return url;
    }

    private static String loadedUrl( View view )
    {
        if( view instanceof WebView )
        {
            // The first WebView found answers for its subtree, even when it has loaded nothing
            // yet.
            return shadowOf( (WebView) view ).getLastLoadedUrl();
        }
        // The ViewGroup test in the loop condition makes leaf views end the search with null.
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
        {
            final String url = loadedUrl( ( (ViewGroup) view ).getChildAt( i ) );
            if( url != null )
            {
                return url;
            }
        }
        return null;
    }
}
