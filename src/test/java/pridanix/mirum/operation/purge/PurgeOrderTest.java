/*
 * Tests PurgeManager's purge order on articles from the collection shown at startup. It builds
 * CollectionActivity, polls until the top-level collection's chunks hold three articles, and gives
 * them rising access times through UpdateAccessedTimeOperation. The purge order must then go from
 * least to most recently accessed. Purge blockers are then added and removed to check which
 * articles are left out of the order. The order helper keeps only the given items from
 * getPurgeOrder, in the manager's order.
 */
package pridanix.mirum.operation.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dagger.ObjectGraph;
import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.operation.OperationFactory;

/**
 * What PurgeManager purges first: the least recently accessed content that no viewer, parse or
 * pin holds.
 */
@RunWith( RobolectricTestRunner.class )
public class PurgeOrderTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void leastRecentlyUsedUnblockedContentGoesFirst() throws Exception
    {
        Robolectric.buildActivity( CollectionActivity.class ).setup();
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        final PurgeManager purgeManager = graph.get( PurgeManager.class );
        final OperationFactory operationFactory = graph.get( OperationFactory.class );
        final List< Article > articles = new ArrayList<>();
        // Up to 400 rounds of 25 ms. The list is cleared each round so it reflects the chunks as
        // loaded so far, and the loop ends once three articles are found. The names free, metered
        // and locked only label the first three positions.
        for( int i = 0; i < 400 && articles.size() < 3; i++ )
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep( 25 );
            articles.clear();
            if( MainApplication.getPublication().getCurrent() != null )
            {
                for( ISignalingPagedChunk chunk : topCollection().getChunks().getChunks() )
                {
                    for( CollectionElement element : chunk.getElementsClone() )
                    {
                        if( element.getContentElement() instanceof Article )
                        {
                            articles.add( (Article) element.getContentElement() );
                        }
                    }
                }
            }
        }
        final Article free = articles.get( 0 );
        final Article metered = articles.get( 1 );
        final Article locked = articles.get( 2 );
        long time = 1000;
        // With += applied before use, metered gets access time 2000, locked 3000 and free 4000.
        for( Article article : Arrays.asList( metered, locked, free ) )
        {
            purgeManager.updatePurgeableSize( article );
            final UpdateAccessedTimeOperation access = operationFactory.createUpdateAccessedTimeOperation( article, time += 1000 );
            access.start();
            access.waitForCompletion();
        }
        // The oldest access comes first: metered, then locked, then free.
        assertEquals( Arrays.asList( metered, locked, free ), order( purgeManager, free, metered, locked ) );

        // A pin and a viewer keep theirs; once the viewer lets go, its article is purgeable again.
        final Object viewer = new Object();
        // The string key with flag true blocks metered; the viewer object with flag false blocks
        // free; both drop out of the order.
        purgeManager.registerPurgeBlocker( metered, "pinned collection", true );
        purgeManager.registerPurgeBlocker( free, viewer, false );
        assertEquals( Arrays.asList( locked ), order( purgeManager, free, metered, locked ) );
        // Unregistering with the same object and flag lets free back in. It comes after locked
        // because its access time is later.
        purgeManager.unregisterPurgeBlocker( free, viewer, false, false );
        assertEquals( Arrays.asList( locked, free ), order( purgeManager, free, metered, locked ) );

        // The collection on screen is held by its browse page.
        assertTrue( topCollection() instanceof FilteredCollection );
        // The top collection is absent from the purge order altogether.
        assertFalse( purgeManager.getPurgeOrder().contains( topCollection() ) );
    }

    private static Collection topCollection()
    {
        return (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
    }

    private static List< Purgeable > order( PurgeManager purgeManager, Purgeable... among )
    {
        // The copy keeps retainAll from changing the list the manager returned.
        final List< Purgeable > order = new ArrayList<>( purgeManager.getPurgeOrder() );
        order.retainAll( Arrays.asList( among ) );
        return order;
    }
}
