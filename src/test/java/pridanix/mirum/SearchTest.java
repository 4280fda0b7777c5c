package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * Search (job 14): a search intent shows the matching articles as a browse page; a word that
 * matches nothing shows "no results".
 */
@RunWith( RobolectricTestRunner.class )
public class SearchTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void searchShowsTheMatchesOrNoResults() throws Exception
    {
        final ActivityController< CollectionActivity > controller = Robolectric.buildActivity( CollectionActivity.class ).setup();
        AppScreen.waitForCardTitles( controller.get(), 3 );

        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, "welcome" ) );
        List< String > cards = AppScreen.waitForCardTitles( controller.get(), 1 );
        for( int i = 0; i < 200 && cards.contains( "Night market guide" ); i++ )
        {
            cards = AppScreen.waitForCardTitles( controller.get(), 1 );
        }
        assertTrue( cards.toString(), cards.contains( "Welcome to the harbour" ) && !cards.contains( "Night market guide" ) );

        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, "zebra" ) );
        for( int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
        }
        assertEquals( controller.get().getString( R.string.no_results_found ), ShadowToast.getTextOfLatestToast() );
    }
}
