package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pridanix.mirum.AppScreen.signIn;
import static pridanix.mirum.AppScreen.startApp;
import static pridanix.mirum.AppScreen.waitFor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.DirectEntitlementService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.FilteredPagedChunk;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.SharedPreferencesFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

/**
 * The gates behind the paywall, metering and visibility, through the app's classes against the
 * server's answers: not entitled, entitled, expired, metered with previews left, previews
 * depleted, and restricted elements hidden by the visibility answer.
 */
@RunWith( RobolectricTestRunner.class )
public class EntitlementGatesTest
{
    private static final List< String > PRODUCT = Collections.singletonList( "com.sample.protected" );

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void gatesFollowTheServersAnswers() throws Exception
    {
        startApp();
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        final EntitlementService entitlements = graph.get( EntitlementService.class );
        final Collection top = (Collection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        final FilteredCollection more = element( top, "more" );
        // A filtered chunk made before the next page loads and first read after it holds each card once.
        final FilteredPagedChunk early = new FilteredPagedChunk( more.getEdsCollection().getLeadingChunk(),
                entitlements.getContentVisibility( more.getRestrictedContentMetadataMap() ).contentVisibilityMap,
                graph.get( SignalFactory.class ) );
        done( more.loadMoreElements( more.getLeadingChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT ) );
        final List< String > names = new ArrayList<>();
        for( CollectionElement element : early.getElements() )
        {
            names.add( element.getContentElement().getName() );
        }
        assertEquals( Arrays.asList( "protected", "market", "tides" ), names );
        final Article protectedArticle = article( top, "protected" );
        final Article metered = article( top, "metered" );
        final Article market = article( more, "market" );

        // Not entitled: the server's "no" is cached, so the article is known and not entitled.
        done( protectedArticle.refreshEntitlements() );
        assertTrue( protectedArticle.hasEntitlement() );
        assertFalse( protectedArticle.isEntitled() );

        // Restricted elements: the visibility answer hides the members' article from this reader.
        final List< String > visible = new ArrayList<>();
        for( CollectionElement element : new FilteredPagedChunk( more.getEdsCollection().getLeadingChunk(),
                entitlements.getContentVisibility( more.getRestrictedContentMetadataMap() ).contentVisibilityMap,
                graph.get( SignalFactory.class ) ).getViewableElements() )
        {
            visible.add( element.getContentElement().getName() );
        }
        assertEquals( Arrays.asList( "protected", "market", "tides" ), visible );

        // Metered with previews left: only metered articles preview, the others are gated.
        assertEquals( 2, entitlements.getArticlePreviewResponse().remainingPreviews );
        assertTrue( metered.canPreview() );
        assertFalse( protectedArticle.canPreview() );

        // Depleted: the signal tells the article controllers; a previewed article stays readable.
        final List< Boolean > depleted = new ArrayList<>();
        final Signal.Handler< Boolean > depletedHandler = depleted::add; // signals hold their handlers weakly
        entitlements.getPreviewsDepletedSignal().add( depletedHandler );
        entitlements.registerArticleViewed( market );
        entitlements.registerArticleViewed( article( more, "tides" ) );
        assertEquals( Collections.singletonList( true ), depleted );
        assertFalse( metered.canPreview() );
        assertTrue( market.canPreview() );

        // Entitled: signing in drops the cached "no", and the refresh reports the change.
        final List< List< String > > changed = new ArrayList<>();
        final Signal.Handler< List< String > > changedHandler = changed::add;
        entitlements.getEntitlementsChangedSignal().add( changedHandler );
        signIn( "reader@example.com", "reader1" );
        assertFalse( protectedArticle.hasEntitlement() );
        done( protectedArticle.refreshEntitlements() );
        assertTrue( protectedArticle.isEntitled() );
        assertEquals( Collections.singletonList( PRODUCT ), changed );

        // Expired: a stored entitlement past its date counts only where expired ones are asked for.
        graph.get( SharedPreferencesFactory.class ).getSharedPreferences( "EntitlementPrefs", Context.MODE_PRIVATE ).edit()
                .putString( "entitlements", "[{\"productId\":\"com.sample.protected\",\"isEntitlement\":true,\"expirationDate\":1}]" )
                .commit();
        final EntitlementService restarted = new EntitlementService( graph.get( SettingsService.class ), graph.get( HttpUtils.class ),
                graph.get( DirectEntitlementService.class ), graph.get( AnalyticsTracker.class ), graph.get( DeviceUtils.class ),
                graph.get( SignalFactory.class ), graph.get( SharedPreferencesFactory.class ), graph.get( BackgroundExecutor.class ) );
        assertNull( restarted.getExistingEntitlement( PRODUCT ) );
        assertTrue( restarted.getExistingEntitlement( PRODUCT, true ).isEntitlement() );
    }

    /** The element of the collection with that name, complete. */
    private static < T extends ContentElement< ? > > T element( Collection collection, String name ) throws Exception
    {
        for( CollectionElement element : collection.getLeadingChunk().getViewableElements() )
        {
            if( element.getContentElement().getName().equals( name ) )
            {
                @SuppressWarnings( "unchecked" )
                final T content = (T) element.getContentElement();
                if( content.isShell() )
                {
                    done( content.refresh() );
                }
                return content;
            }
        }
        throw new AssertionError( name );
    }

    private static Article article( Collection collection, String name ) throws Exception
    {
        final Article article = element( collection, name );
        done( article.refresh() );
        done( article.refreshProductIds() );
        return article;
    }

    private static void done( Operation< ? > operation ) throws Exception
    {
        waitFor( () -> operation.isDone() ? true : null );
    }
}
