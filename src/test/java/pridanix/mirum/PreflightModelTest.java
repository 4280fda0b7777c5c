package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.preflight.PreflightPublication;
import pridanix.mirum.preflightview.PreflightModel;
import pridanix.mirum.signal.Signal;

/**
 * PreflightModel's permission filter over the permissions service's answer: only publications with
 * a producer permission stay, except under a master_admin account; a refused token keeps the list.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc999" )
public class PreflightModelTest
{
    /**
     * Runs once before any test in the class, so the server is up before the first refresh.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @After
    public void signOut()
    {
        // The auth manager is a shared singleton, so logging out here keeps one test's token from
        // reaching the next.
        AdobeAuthManager.sharedAuthManager().logout();
    }

    @Test
    public void onlyPublicationsWithAProducerPermissionArePermitted() throws Exception
    {
        // Resolved through the application's object graph, as the app resolves its own services.
        final PreflightModel model = PreflightTest.graph( PreflightModel.class );
        // The token picks the permissions answer: another token (see below) yields a different
        // result for the same profile.
        AdobeAuthManager.sharedAuthManager().signIn( PreflightTest.PRODUCER, "preflight-token-producer" );
        // Returns only once the model has dispatched a refreshed account list, so the assertions
        // below see the new answer.
        refresh( model );

        // Flattened as each account title plus ":" followed by its publication titles, so the
        // expected string shows both the filtering and the grouping.
        final List< String > shown = new ArrayList<>();
        for( MasterAccount account : model.getAccounts() )
        {
            shown.add( account.getTitle() + ":" );
            for( PreflightPublication publication : account.getPublications() )
            {
                shown.add( publication.getTitle() );
            }
        }
        // Studio keeps Gamma and Zeta and Agency keeps Delta; Alpha and Beta are filtered out.
        assertEquals( "[Studio:, Gamma, Zeta, Agency:, Delta]", shown.toString() );
        // The lookup takes the lowercase publication id, not the title shown above.
        assertTrue( model.isPublicationViewPermitted( "zeta" ) );
        assertFalse( model.isPublicationViewPermitted( "alpha" ) );
        assertFalse( model.isPublicationViewPermitted( "beta" ) );
        assertTrue( model.isPublicationViewPermitted( "delta" ) );
        // A null id is not permitted rather than throwing.
        assertFalse( model.isPublicationViewPermitted( null ) );

        // A token the service refuses (401) keeps the accounts already known.
        AdobeAuthManager.sharedAuthManager().signIn( PreflightTest.PRODUCER, "unknown-token" );
        refresh( model );
        // Gamma was permitted by the first refresh and still is, so the refused refresh did not
        // replace the list.
        assertTrue( model.isPublicationViewPermitted( "gamma" ) );
    }

    private static void refresh( PreflightModel model ) throws InterruptedException
    {
        // One count: the first dispatch releases the wait.
        final CountDownLatch done = new CountDownLatch( 1 );
        final Signal.Handler< List< MasterAccount > > handler = new Signal.Handler< List< MasterAccount > >()
        {
            @Override
            public void onDispatch( List< MasterAccount > accounts )
            {
                // Any dispatch counts, whatever the list holds; the assertions read the model, not
                // this argument.
                done.countDown();
            }
        };
        // Added before the first refreshAccounts, so a dispatch that arrives during the first call
        // is still caught.
        model.getAccountListRefreshedSignal().add( handler );
        // A call while the previous refresh is still finishing is dropped: ask again until one runs.
        for( int i = 0; i < 100 && done.getCount() > 0; i++ )
        {
            model.refreshAccounts();
            done.await( 100, TimeUnit.MILLISECONDS );
        }
        // Fails the test if no refresh dispatched within those tries.
        assertEquals( 0, done.getCount() );
        // Removed so later refreshes no longer reach this latch.
        model.getAccountListRefreshedSignal().remove( handler );
    }
}
