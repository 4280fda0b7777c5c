package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;

/**
 * What the entitlement tests do as a user: start the app, tap cards, sign in as the sign-in screen
 * does, and wait for what the screen shows.
 */
final class AppScreen
{
    private AppScreen()
    {
    }

    static CollectionActivity startApp() throws InterruptedException
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppStartTest.waitForCardTitles( activity, 3 );
        return activity;
    }

    /** Signs in as the sign-in screen does, through the AuthenticationModel. */
    static void signIn( String email, String password ) throws Exception
    {
        final AuthenticationModel model = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        final Operation< ? > operation = model.signIn( email, password );
        waitFor( () -> operation.isDone() ? true : null );
        assertEquals( OperationState.COMPLETED, operation.getState() );
        assertTrue( model.isSignedIn() );
    }

    static void tapCard( CollectionActivity activity, String title ) throws Exception
    {
        waitFor( () -> {
            for( CardView card : findAll( activity.getWindow().getDecorView(), CardView.class ) )
            {
                if( texts( card ).contains( title ) )
                {
                    return card;
                }
            }
            return null;
        } ).performClick();
    }

    /** The first text of each card on the screen. */
    static List< String > cardTitles( CollectionActivity activity )
    {
        final List< String > titles = new ArrayList<>();
        for( CardView card : findAll( activity.getWindow().getDecorView(), CardView.class ) )
        {
            titles.add( texts( card ).isEmpty() ? "" : texts( card ).get( 0 ) );
        }
        return titles;
    }

    /** The article in focus of the collection on the screen. */
    static Article focusArticle( CollectionActivity activity )
    {
        return (Article) activity.getFocusCollectionFragment().getCollectionContext().getCollectionElementInFocus().getContentElement();
    }

    /** Polls the condition (idling the main looper) until it gives a value, for up to 20 seconds. */
    static < T > T waitFor( Callable< T > condition ) throws Exception
    {
        for( int i = 0; i < 400; i++ )
        {
            ShadowLooper.idleMainLooper();
            final T value = condition.call();
            if( value != null )
            {
                return value;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "timed out" );
    }

    static < T extends View > T find( View root, Class< T > type )
    {
        final List< T > found = findAll( root, type );
        return found.isEmpty() ? null : found.get( 0 );
    }

    static < T extends View > List< T > findAll( View root, Class< T > type )
    {
        final List< T > found = new ArrayList<>();
        collect( root, type, found );
        return found;
    }

    private static < T extends View > void collect( View view, Class< T > type, List< T > found )
    {
        if( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        if( type.isInstance( view ) )
        {
            found.add( type.cast( view ) );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                collect( ( (ViewGroup) view ).getChildAt( i ), type, found );
            }
        }
    }

    static List< String > texts( View root )
    {
        final List< String > texts = new ArrayList<>();
        for( TextView view : findAll( root, TextView.class ) )
        {
            if( view.getText().length() > 0 )
            {
                texts.add( view.getText().toString() );
            }
        }
        return texts;
    }
}
