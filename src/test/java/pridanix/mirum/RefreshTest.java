package pridanix.mirum;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.view.DpsSwipeRefreshView;

/**
 * Refreshing a collection after the server's content changed. It runs on its own (its own JVM):
 * the newer version it brings in stays in the app's process-wide caches.
 */
@RunWith( RobolectricTestRunner.class )
public class RefreshTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void refreshBringsInTheNewVersionThroughTheUpdatePill() throws Exception
    {
        final Path file = Paths.get( "stubs/server/content/collection/more.json" );
        final String original = new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 );
        try
        {
            final CollectionActivity activity = BrowseAndNavigateTest.launch( new Intent( "dps.action.NAVTO", Uri.parse( "navto://top/more" ) ) );
            BrowseAndNavigateTest.waitFor( activity, "top/more" );
            BrowseAndNavigateTest.waitForCard( activity, "Lighthouse report (PDF)" );
            Files.write( file, original.replace( "\"elements\": [",
                    "\"elements\": [{\"type\": \"article\", \"name\": \"free\", \"cardTemplate\": \"small\"}," )
                    .getBytes( StandardCharsets.UTF_8 ) );

            // Pulling the page down starts its refresh.
            BrowseAndNavigateTest.drag( activity, 160, 150, 450 );
            BrowseAndNavigateTest.drag( activity, 160, 150, 450 );
            assertTrue( ( (SwipeRefreshLayout) BrowseAndNavigateTest.find( activity.getWindow().getDecorView(), DpsSwipeRefreshView.class ) ).isRefreshing() );

            Shadows.shadowOf( activity ).clickMenuItem( R.id.refresh_button );
            View pill = null;
            for( int i = 0; i < 100 && pill == null; i++ )
            {
                BrowseAndNavigateTest.idle( 50 );
                pill = BrowseAndNavigateTest.find( activity.getWindow().getDecorView(), UpdatePill.class );
            }
            assertNotNull( "update pill", pill );
            pill.performClick();
            BrowseAndNavigateTest.waitForCard( activity, "Welcome to the harbour" );
        }
        finally
        {
            Files.write( file, original.getBytes( StandardCharsets.UTF_8 ) );
        }
    }
}
