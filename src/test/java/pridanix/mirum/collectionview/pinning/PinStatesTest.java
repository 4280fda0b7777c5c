/*
 * Checks FilteredCollection's pin states and PinManager against the running app and StandInServer.
 * The test signs in, then waits in topElement for the publication's top-level collection to load.
 * It runs the set-state operations one at a time and checks the state after each. It then starts a
 * pin through PinManager, pauses it, pins again and unpins. The first half must end at NONE,
 * because the PinManager half starts from there.
 */
package pridanix.mirum.collectionview.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pridanix.mirum.AppScreen.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.FilteredCollection.PinState;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;

/**
 * The pin states, the operations that move a collection between them, and PinManager's stack.
 */
@RunWith( RobolectricTestRunner.class )
public class PinStatesTest
{
    /**
     * Started before any activity is built, so the app's first requests find the server.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void pinStatesMoveOnlyAsTheirOperationsAllow() throws Exception
    {
        // The reader may have every article of the top-level collection.
        final AuthenticationModel authentication = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        authentication.signIn( "reader@example.com", "reader1" );
        // signIn finishes asynchronously; waitFor polls until isSignedIn is true.
        waitFor( authentication::isSignedIn );
        final CollectionElement element = topElement();
        final FilteredCollection collection = (FilteredCollection) element.getContentElement();
        // The collection must start unpinned for the sequence that follows to hold.
        assertTrue( collection.isPinStateSet( PinState.NONE ) );
        // run resumes each operation before waiting on it.
        run( collection.getOrCreateSetPinInProgressOperation() );
        assertTrue( collection.isPinStateSet( PinState.PIN_IN_PROGRESS ) );
        run( collection.getOrCreateSetPinnedOperation() );
        assertTrue( collection.isPinStateSet( PinState.PINNED ) );
        // A pinned collection never goes back to downloading.
        run( collection.getOrCreateSetPinInProgressOperation() );
        assertTrue( collection.isPinStateSet( PinState.PINNED ) );
        run( collection.getOrCreateSetPinnedWithErrorOperation() );
        assertTrue( collection.isPinStateSet( PinState.PINNED_WITH_ERROR ) );
        // A failed pin is retried from the start.
        run( collection.getOrCreateSetPinInProgressOperation() );
        assertTrue( collection.isPinStateSet( PinState.PIN_IN_PROGRESS ) );
        run( collection.getOrCreateClearPinFlagsOperation() );
        assertTrue( collection.isPinStateSet( PinState.NONE ) );

        // PinManager: a paused pin resumes when pinned again; unpinning clears the state.
        final PinManager pinManager = MainApplication.getApplication().getApplicationGraph().get( PinManager.class );

        // Keeps the operation returned for the first pin, so the second pin can be compared by
        // identity.
        final Operation pin = pinManager.pinCollection( element, collection );
        pinManager.pauseDownloads();
        assertEquals( OperationState.PAUSED, pin.getState() );
        // The top-level collection's pin runs without a notification.
        assertNull( pinManager.getTopPinCollection() );
        // Pinning the same collection again returns the existing operation rather than a second
        // one.
        assertSame( pin, pinManager.pinCollection( element, collection ) );
        pin.waitForCompletion();
        assertTrue( collection.isPinStateSet( PinState.PINNED ) );
        // The manager drops its record of the operation only after completion, possibly later than
        // waitForCompletion returns, so this polls.
        waitFor( () -> pinManager.getPinOperation( collection ) == null );
        // Unpinning waits to completion before the final state check.
        pinManager.unpinCollection( collection ).waitForCompletion();
        assertTrue( collection.isPinStateSet( PinState.NONE ) );
    }

    /**
     * Builds the activity, then polls up to 400 times, 25 ms apart, for a top-level element whose
     * content is a FilteredCollection with its leading chunk loaded. Throws AssertionError when
     * the tries run out.
     */
    private static CollectionElement topElement() throws Exception
    {
        Robolectric.buildActivity( CollectionActivity.class ).setup();
        for( int i = 0; i < 400; i++ )
        {
            // Runs work posted to the main looper; without it, main-thread callbacks from loading
            // would never run.
            ShadowLooper.idleMainLooper();
            if( MainApplication.getPublication().getCurrent() != null )
            {
                final CollectionElement element = MainApplication.getPublication().getCurrent().getTopLevelContent();
                if( element != null && element.getContentElement() instanceof FilteredCollection
                    && ( (FilteredCollection) element.getContentElement() ).getLeadingChunk() != null )
                {
                    return element;
                }
            }
            // Gives background loading threads time between checks.
            Thread.sleep( 25 );
        }
        throw new AssertionError( "the top-level collection did not load" );
    }

    /**
     * Resumes, then blocks until the operation finishes.
     */
    private static void run( Operation< ? > operation ) throws Exception
    {
        operation.resume();
        operation.waitForCompletion();
    }
}
