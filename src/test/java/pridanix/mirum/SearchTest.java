package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.AppScreen.cardTitles;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.SearchManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * Search (job 14): a search intent shows the matching articles as a browse page, the restricted
 * hits only as the server's visibility answer allows; a word that matches nothing shows
 * "no results".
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
    public void searchShowsTheVisibleMatchesOrNoResults() throws Exception
    {
        final ActivityController< CollectionActivity > controller = Robolectric.buildActivity( CollectionActivity.class ).setup();
        waitFor( () -> cardTitles( controller.get() ).size() >= 3 ? true : null );

        assertEquals( Arrays.asList( "Welcome to the harbour", "Harbour market", "Tide tables" ), search( controller, "harbour" ) );
        signIn( "reader@example.com", "reader1" );
        assertEquals( Arrays.asList( "Welcome to the harbour", "Harbour market", "Members' corner", "Tide tables" ),
                      search( controller, "harbour" ) );

        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, "zebra" ) );
        assertEquals( controller.get().getString( R.string.no_results_found ), waitFor( ShadowToast::getTextOfLatestToast ) );
        // The search after it shows its own hits.
        assertEquals( Arrays.asList( "Tide tables" ), search( controller, "tides" ) );
    }

    /** The cards of the search's browse page once it replaced the page before. */
    private static List< String > search( ActivityController< CollectionActivity > controller, String word ) throws Exception
    {
        final List< String > before = cardTitles( controller.get() );
        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, word ) );
        return waitFor( () -> {
            final List< String > cards = cardTitles( controller.get() );
            return cards.isEmpty() || cards.equals( before ) || cards.contains( "Night market guide" ) ? null : cards;
        } );
    }
}
