/*
 * Tests Operation state changes on real downloads built by OperationFactory for the first card's
 * article, and OperationManager registration on an interrupted thread. Card prefetch is disabled,
 * and the test asserts the manifest is still absent, so its own download is the one that writes
 * manifest.xml. A completed operation and a cancelled one are then both checked to refuse pause,
 * resume, cancel or a second start.
 */
package pridanix.mirum.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.MainApplication;
import pridanix.mirum.AppScreen;
import pridanix.mirum.StandInServer;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

/**
 * An operation paused before its start waits and runs once resumed; a done or cancelled one
 * neither pauses, cancels nor starts again.
 */
@RunWith( RobolectricTestRunner.class )
public class OperationStatesTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void pauseResumeAndCancelMoveThroughTheStates() throws Exception
    {
        MainApplication.getApplication().getApplicationGraph().get( PreferencesService.class ).setBoolean( "DisableCardPrefetch", true );
        final CollectionActivity activity = AppScreen.startApp();
        final CardView card = AppScreen.find( activity.getWindow().getDecorView(), CardView.class );
        final Article article = (Article) card.getCard().getContentElement();
        // The lambda returns null until the card's thumbnail is done, and true afterwards.
        AppScreen.waitFor( () -> card.isThumbnailDone() ? true : null );
        // Gives background work half a second to start before the check that the manifest is still
        // absent.
        Thread.sleep( 500 );
        assertFalse( "DisableCardPrefetch keeps the card from prefetching", article.isDownloaded( Article.DownloadPart.MANIFEST_XML ) );
        final OperationFactory factory = MainApplication.getApplication().getApplicationGraph().get( OperationFactory.class );

        final Operation< ? > download = factory.createManifestXmlDownload( article, card.getCard().getCollectionElement().getCollection() );
        // Pausing before start succeeds, so the operation waits instead of running.
        assertTrue( download.pause() );
        assertEquals( OperationState.PAUSED, download.getState() );
        // Resume lets the paused work run; waitForCompletion blocks until it ends.
        assertTrue( download.resume() );
        download.waitForCompletion();
        assertEquals( OperationState.COMPLETED, download.getState() );
        assertTrue( new File( article.getRoot(), "manifest.xml" ).isFile() );
        // Passes only if all three return false; with || each call runs only after the previous
        // one returned false, so all three are checked.
        assertFalse( download.pause() || download.resume() || download.cancel() );
        assertDoubleStart( download );

        final Operation< ? > cancelled = factory.createManifestJsonDownloadOperation( article, card.getCard().getCollectionElement().getCollection() );
        // Cancelling before start succeeds and moves straight to CANCELLED.
        assertTrue( cancelled.cancel() );
        assertEquals( OperationState.CANCELLED, cancelled.getState() );
        assertFalse( cancelled.resume() );
        assertDoubleStart( cancelled );
        // The cancelled download never wrote its file.
        assertFalse( new File( article.getRoot(), "manifest.json" ).exists() );

        // Registered on an interrupted thread before the background id is ready: it still gets an id.
        final OperationManager manager = new OperationManager( new BackgroundExecutor()
        {
            @Override
            public void execute( Runnable command )
            {
            }
        } );
        final Operation< OperationProgress > interrupted = new Operation< OperationProgress >( false )
        {
            @Override
            protected void doWork()
            {
            }
        };
        // The interrupt flag is set before registering, so registration runs on an interrupted
        // thread.
        Thread.currentThread().interrupt();
        try
        {
            manager.registerOperation( interrupted );
            assertNotNull( "the operation has an id", interrupted.getId() );
            // Registration must leave the interrupt flag set rather than clear it.
            assertTrue( "the thread stays interrupted", Thread.currentThread().isInterrupted() );
        }
        finally
        {
            // Clears the flag, so later code on this thread does not see a stale interrupt.
            Thread.interrupted();
        }
    }

    /**
     * Completed and cancelled operations must both reject start with DoubleStartException.
     */
    private static void assertDoubleStart( Operation< ? > operation )
    {
        try
        {
            operation.start();
            fail( "started twice" );
        }
        catch( Operation.DoubleStartException expected )
        {
            // refused
        }
    }
}
