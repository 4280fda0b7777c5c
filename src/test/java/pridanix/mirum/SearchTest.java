package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.AppScreen.cardTitles;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.SearchManager;
import android.content.Intent;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * Search: a search intent shows the matching articles as a browse page, the restricted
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

        assertSearch( controller, "harbour", "Welcome to the harbour", "Harbour market", "Tide tables" );
        signIn( "reader@example.com", "reader1" );
        assertSearch( controller, "harbour", "Welcome to the harbour", "Harbour market", "Members' corner", "Tide tables" );

        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, "zebra" ) );
        assertEquals( controller.get().getString( R.string.no_results_found ), waitFor( ShadowToast::getTextOfLatestToast ) );
        // The search after it shows its own hits.
        assertSearch( controller, "tides", "Tide tables" );
    }

    /**
     * Searches for the word and waits for the search's browse page to show the expected cards
     * (its pages load one after the other).
     */
    private static void assertSearch( ActivityController< CollectionActivity > controller, String word, String... expected ) throws Exception
    {
        controller.newIntent( new Intent( Intent.ACTION_SEARCH ).putExtra( SearchManager.QUERY, word ) );
        try
        {
            waitFor( () -> Arrays.asList( expected ).equals( cardTitles( controller.get() ) ) );
        }
        finally
        {
            assertEquals( Arrays.asList( expected ), cardTitles( controller.get() ) );
        }
    }
}
