package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pridanix.mirum.AppScreen.find;
import static pridanix.mirum.AppScreen.focusArticle;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.tapCard;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import billing.BillingStore;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.paywall.OfferItemView;
import pridanix.mirum.collectionview.paywall.PaywallView;
import pridanix.mirum.collectionview.pinning.PinView;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.PurchaseOperation;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.SignalingHashMap;

/**
 * An offer of the paywall is bought through PurchaseOperation and PurchasingService from
 * the billing stand-in; unpaid, nothing is granted and the paywall stays; paid, the receipt is
 * accepted by the server, and the matching entitlement closes the paywalls and opens the article.
 */
@RunWith( RobolectricTestRunner.class )
public class PurchaseTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void buyingAnOfferOpensTheArticleOnlyOnceTheStoreIsPaid() throws Exception
    {
        final CollectionActivity activity = startApp();
        signIn( "buyer@example.com", "buyer1" );
        tapCard( activity, "Lighthouse report (PDF)" );
        final PaywallView paywall = waitFor( () -> find( activity.getWindow().getDecorView(), PaywallView.class ) );
        final ArticleView view = (ArticleView) paywall.getParent();
        final OfferItemView offer = waitFor( () -> find( paywall, OfferItemView.class ) );
        final Article article = focusArticle( activity );

        final Operation< ? > purchase = tapOffer( activity, offer, article );
        assertEquals( OperationState.FAILED, purchase.getState() );
        assertEquals( "USER_CANCELED", purchase.getThrowable().getMessage() );
        ShadowLooper.idleMainLooper();
        assertTrue( paywall.isAttachedToWindow() );
        assertFalse( article.isEntitled() );

        // Paid, the offer is bought from the paywall dialog the sub-collection's pin opens: the
        // matching entitlement closes the dialog, and the article's paywall, whose product it is.
        // (Clicked, not tapped: the pin is on the page beside the article, which no finger
        // reaches, as the top collection does not page sideways.)
        find( activity.getWindow().getDecorView(), PinView.class ).performClick();
        final DialogFragment dialog = waitFor( () -> (DialogFragment) activity.getFragmentManager().findFragmentByTag( "PaywallDialog" ) );
        final OfferItemView dialogOffer = waitFor( () -> find( dialog.getDialog().getWindow().getDecorView(), OfferItemView.class ) );
        BillingStore.setPaid( true );
        try
        {
            AppScreen.tap( dialog.getDialog(), dialogOffer );
            waitFor( () -> activity.getFragmentManager().findFragmentByTag( "PaywallDialog" ) == null ? true : null );
        }
        finally
        {
            BillingStore.setPaid( false );
        }
        // The server granted the product to the buyer for the receipt.
        assertEquals( "user-3", MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class )
                .getExistingEntitlement( Arrays.asList( "com.sample.protected" ) ).getSubscriberId() );
        waitFor( () -> paywall.getParent() == null ? true : null );
        assertTrue( "the article loads in its place", view.getChildCount() > 0 );
    }

    /**
     * Taps the offer and waits for the purchase it starts. The operation is taken as the article
     * registers it: the store may answer within the tap's idle, and the article then drops the
     * completed operation before the tap returns.
     */
    private static Operation< ? > tapOffer( CollectionActivity activity, OfferItemView offer, Article article ) throws Exception
    {
        final AtomicReference< Operation< ? > > purchase = new AtomicReference<>();
        final Signal.Handler< List< Operation< ? > > > registered = operations -> {
            for( Operation< ? > operation : operations )
            {
                purchase.compareAndSet( null, operation instanceof PurchaseOperation ? operation : null );
            }
        };
        final Field addSignal = SignalingHashMap.class.getDeclaredField( "_addSignal" );
        addSignal.setAccessible( true );
        @SuppressWarnings( "unchecked" )
        final SignalFactory.SignalImpl< List< Operation< ? > > > signal = (SignalFactory.SignalImpl< List< Operation< ? > > >) addSignal.get( article.getCurrentOperations() );
        signal.add( registered );
        AppScreen.tapPage( activity, offer );
        final Operation< ? > started = waitFor( purchase::get );
        // The signal holds its handlers weakly: removing it here also keeps it reachable until now.
        signal.remove( registered );
        waitFor( () -> started.isDone() ? true : null );
        return started;
    }
}
