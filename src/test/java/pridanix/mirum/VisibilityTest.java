package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.AppScreen.cardTitles;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.tapCard;
import static pridanix.mirum.AppScreen.waitFor;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * Job 24: the sub-collection's members-only article shows to the reader whom the server's
 * visibility answer allows (PaywallTest sees it hidden from a signed-out reader).
 */
@RunWith( RobolectricTestRunner.class )
public class VisibilityTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void membersArticleShowsToTheEntitledReader() throws Exception
    {
        final CollectionActivity activity = startApp();
        signIn( "reader@example.com", "reader1" );
        tapCard( activity, "Lighthouse report (PDF)" );
        assertEquals( Arrays.asList( "Members' corner", "Lighthouse report (PDF)", "Harbour market", "Tide tables" ),
                      waitFor( () -> cardTitles( activity ).size() >= 3 ? cardTitles( activity ) : null ) );
    }
}
