package pridanix.mirum;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * The app's start: MainApplication builds the graph and reads its settings, the launcher shows the
 * publication's top-level collection from the stand-in server. Run alone, it prints the screen.
 */
@RunWith( RobolectricTestRunner.class )
public class AppStartTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void launcherShowsTheTopLevelCollectionsCards() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        final List< String > cards = AppScreen.waitForCardTitles( activity, 3 );

        System.out.println( "Screen: " + AppScreen.texts( activity.getWindow().getDecorView() ) );
        System.out.println( "Cards: " + cards );
        assertEquals( Arrays.asList( "Welcome to the harbour", "Night market guide", "Lighthouse report (PDF)" ), cards );
    }
}
