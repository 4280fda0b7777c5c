package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;

/**
 * What the tests do as a user: start the app, tap cards, sign in as the sign-in screen does, and
 * wait for what the screen shows.
 */
public final class AppScreen
{
    private AppScreen()
    {
    }

    /** The launcher, once it shows the top-level collection's first cards. */
    public static CollectionActivity startApp() throws InterruptedException
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        waitForCardTitles( activity, 3 );
        return activity;
    }

    /**
     * The first text of each card on the screen, once there are at least count of them (or after
     * ten seconds).
     */
    static List< String > waitForCardTitles( CollectionActivity activity, int count ) throws InterruptedException
    {
        List< String > titles = new ArrayList<>();
        for( int i = 0; i < 200 && titles.size() < count; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
            titles = cardTitles( activity );
        }
        return titles;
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

    /**
     * A finger tap at the middle of the view where it shows in its window, sent through the
     * activity or dialog of that window as the screen sends it.
     */
    public static void tap( Window.Callback window, View view )
    {
        final int[] at = new int[ 2 ];
        view.getLocationInWindow( at );
        tapAt( window, at[ 0 ] + view.getWidth() / 2f, at[ 1 ] + view.getHeight() / 2f );
    }

    public static void tapAt( Window.Callback window, float x, float y )
    {
        final long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent( MotionEvent.obtain( down, down, MotionEvent.ACTION_DOWN, x, y, 0 ) );
        window.dispatchTouchEvent( MotionEvent.obtain( down, down + 50, MotionEvent.ACTION_UP, x, y, 0 ) );
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the drawer as a user does: a tap on the toolbar's drawer button (while the toolbar is
     * hidden, the first tap shows it), then its slide.
     */
    public static void openDrawer( CollectionActivity activity )
    {
        final View button = find( activity.findViewById( R.id.toolbar ), ImageButton.class );
        if( !activity.getHudViewController().isVisible() )
        {
            tap( activity, button );
        }
        tap( activity, button );
        playFrames( activity, 500 );
    }

    /**
     * Lets the clock run frame by frame for that long, drawing the window as the screen does, so
     * what moves as it is drawn (the drawer's slide) moves.
     */
    public static void playFrames( Activity activity, int ms )
    {
        final View window = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas( Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 ) );
        for( int i = 0; i < ms / 16; i++ )
        {
            ShadowLooper.idleMainLooper( 16, TimeUnit.MILLISECONDS );
            window.draw( canvas );
        }
    }

    /**
     * A finger tap on a view of the page; while the toolbar shows, the first touch only hides it
     * (and a tap soon after it would be a double tap).
     */
    static void tapPage( CollectionActivity activity, View view )
    {
        final int[] at = new int[ 2 ];
        view.getLocationInWindow( at );
        tapPageAt( activity, at[ 0 ] + view.getWidth() / 2f, at[ 1 ] + view.getHeight() / 2f );
    }

    static void tapPageAt( CollectionActivity activity, float x, float y )
    {
        if( activity.getHudViewController().isVisible() )
        {
            tapAt( activity, x, y );
            ShadowLooper.idleMainLooper( 400, TimeUnit.MILLISECONDS );
        }
        tapAt( activity, x, y );
    }

    static void tapCard( CollectionActivity activity, String title ) throws Exception
    {
        tapPage( activity, card( activity, title ) );
    }

    /** The card on the screen that shows the title. */
    public static CardView card( CollectionActivity activity, String title ) throws Exception
    {
        return waitFor( () -> {
            for( CardView card : findAll( activity.getWindow().getDecorView(), CardView.class ) )
            {
                if( texts( card ).contains( title ) )
                {
                    return card;
                }
            }
            return null;
        } );
    }

    /** The first text of each card on the screen that shows one. */
    static List< String > cardTitles( CollectionActivity activity )
    {
        final List< String > titles = new ArrayList<>();
        for( CardView card : findAll( activity.getWindow().getDecorView(), CardView.class ) )
        {
            if( !texts( card ).isEmpty() )
            {
                titles.add( texts( card ).get( 0 ) );
            }
        }
        return titles;
    }

    /** The article in focus of the collection on the screen. */
    static Article focusArticle( CollectionActivity activity )
    {
        return (Article) activity.getFocusCollectionFragment().getCollectionContext().getCollectionElementInFocus().getContentElement();
    }

    /**
     * Polls the condition until it gives true or non-null, for up to 20 seconds, idling the main
     * looper and advancing its clock, so animations (the splash fade) end.
     */
    public static < T > T waitFor( Callable< T > condition ) throws Exception
    {
        for( int i = 0; i < 400; i++ )
        {
            ShadowLooper.idleMainLooper( 50, TimeUnit.MILLISECONDS );
            final T value = condition.call();
            if( value != null && !Boolean.FALSE.equals( value ) )
            {
                return value;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "timed out" );
    }

    public static < T extends View > T find( View root, Class< T > type )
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

    /** The file of that name in the folder or below it. */
    static File findFile( File dir, String name )
    {
        final File[] files = dir.listFiles();
        for( int i = 0; files != null && i < files.length; i++ )
        {
            final File found = files[ i ].isDirectory() ? findFile( files[ i ], name ) : name.equals( files[ i ].getName() ) ? files[ i ] : null;
            if( found != null )
            {
                return found;
            }
        }
        return null;
    }

    /** The text view that shows exactly that text. */
    public static TextView findText( View view, String text )
    {
        if( view instanceof TextView && text.contentEquals( ( (TextView) view ).getText() ) )
        {
            return (TextView) view;
        }
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
        {
            final TextView found = findText( ( (ViewGroup) view ).getChildAt( i ), text );
            if( found != null )
            {
                return found;
            }
        }
        return null;
    }
}
