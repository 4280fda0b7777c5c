package pridanix.mirum;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.browseview.view.CardView;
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
        final List< String > cards = waitForCardTitles( activity, 3 );

        final List< String > screen = new ArrayList<>();
        collectTexts( activity.getWindow().getDecorView(), screen, false );
        System.out.println( "Screen: " + screen );
        System.out.println( "Cards: " + cards );
        assertEquals( Arrays.asList( "Welcome to the harbour", "Night market guide", "Lighthouse report (PDF)" ), cards );
    }

    /**
     * The first text of each card on the screen, once there are at least count of them (or after
     * ten seconds).
     */
    static List< String > waitForCardTitles( CollectionActivity activity, int count ) throws InterruptedException
    {
        final List< String > titles = new ArrayList<>();
        for( int i = 0; i < 200 && titles.size() < count; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
            titles.clear();
            collectTexts( activity.getWindow().getDecorView(), titles, true );
        }
        return titles;
    }

    private static void collectTexts( View view, List< String > texts, boolean firstOfEachCard )
    {
        if( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        if( firstOfEachCard && view instanceof CardView )
        {
            final List< String > cardTexts = new ArrayList<>();
            collectTexts( view, cardTexts, false );
            if( !cardTexts.isEmpty() )
            {
                texts.add( cardTexts.get( 0 ) );
            }
            return;
        }
        if( !firstOfEachCard && view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
        {
            texts.add( ( (TextView) view ).getText().toString() );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                collectTexts( ( (ViewGroup) view ).getChildAt( i ), texts, firstOfEachCard );
            }
        }
    }
}
