package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pridanix.mirum.AppScreen.cardTitles;
import static pridanix.mirum.AppScreen.find;
import static pridanix.mirum.AppScreen.focusArticle;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.tapCard;
import static pridanix.mirum.AppScreen.texts;
import static pridanix.mirum.AppScreen.waitFor;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.paywall.PaywallView;
import pridanix.mirum.collectionview.pinning.PinView;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;

/**
 * The protected article shows the paywall with the offers and their prices to
 * a reader without its entitlement, signed out or signed in, and opens once the entitled user
 * signs in (the entitlements refresh and the package is let through); the paywall dialog of a
 * collection closes on sign-in.
 */
@RunWith( RobolectricTestRunner.class )
public class PaywallTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void protectedArticleShowsThePaywallUntilTheEntitledUserSignsIn() throws Exception
    {
        final CollectionActivity activity = startApp();
        tapCard( activity, "Lighthouse report (PDF)" );
        final PaywallView paywall = waitFor( () -> find( activity.getWindow().getDecorView(), PaywallView.class ) );
        assertEquals( Arrays.asList( "Lighthouse report (PDF)", "Lighthouse report", "Single article", "$0.99", "All access",
                                     "Every protected article for a month", "$4.99", "Sign In" ),
                      waitFor( () -> texts( paywall ).size() >= 8 ? texts( paywall ) : null ) );
        final ArticleView view = (ArticleView) paywall.getParent();
        assertEquals( "the paywall and no content", 1, view.getChildCount() );
        final Article article = focusArticle( activity );
        // Beside it, the sub-collection's page lists only what the server's visibility answer
        // lets a signed-out reader see.
        assertEquals( Arrays.asList( "Lighthouse report (PDF)", "Harbour market", "Tide tables" ),
                      waitFor( () -> cardTitles( activity ).size() >= 3 ? cardTitles( activity ) : null ) );

        // The sub-collection is not entitled either: its pin button opens the paywall dialog,
        // which closes once the reader signs in.
        // (Clicked, not tapped: the pin is on the page beside the article, which no finger
        // reaches, as the top collection does not page sideways.)
        find( activity.getWindow().getDecorView(), PinView.class ).performClick();
        assertNotNull( activity.getFragmentManager().findFragmentByTag( "PaywallDialog" ) );

        // Signed in without the entitlement: the article is checked again and stays behind the paywall.
        signIn( "guest@example.com", "guest1" );
        waitFor( () -> activity.getFragmentManager().findFragmentByTag( "PaywallDialog" ) == null ? true : null );
        waitFor( () -> texts( paywall ).contains( "Sign In" ) || !article.hasEntitlement() ? null : true );
        assertFalse( article.isEntitled() );
        assertTrue( paywall.isAttachedToWindow() );
        assertEquals( 1, view.getChildCount() );
        final AuthenticationModel model = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        final Operation< ? > signOut = model.signOut();
        waitFor( () -> signOut.isDone() ? true : null );

        signIn( "reader@example.com", "reader1" );
        waitFor( () -> paywall.getParent() == null ? true : null );
        assertTrue( article.isEntitled() );
        assertTrue( "the article loads in its place", view.getChildCount() > 0 );
        assertNull( find( view, PaywallView.class ) );
    }
}
