package pridanix.mirum;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;

/**
 * What the article tests do on the screen: start the app, tap a card, wait for and find views.
 */
public final class Screens
{
    private Screens()
    {
    }

    /**
     * The launcher, once it shows the top-level collection's first cards.
     */
    public static CollectionActivity startApp() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppStartTest.waitForCardTitles( activity, 3 );
        return activity;
    }

    public static CollectionActivity startAndTap( String title ) throws Exception
    {
        final CollectionActivity activity = startApp();
        card( activity, title ).performClick();
        return activity;
    }

    /**
     * The card whose first text is the title.
     */
    public static CardView card( CollectionActivity activity, String title )
    {
        final List< CardView > cards = new ArrayList<>();
        all( activity.getWindow().getDecorView(), CardView.class, cards );
        for( CardView card : cards )
        {
            final List< TextView > texts = new ArrayList<>();
            all( card, TextView.class, texts );
            if( title.equals( texts.get( 0 ).getText().toString() ) )
            {
                return card;
            }
        }
        throw new AssertionError( "no card " + title );
    }

    public static < T > T waitFor( Callable< T > condition ) throws Exception
    {
        for( int i = 0; i < 300; i++ )
        {
            // Advances the main looper's clock too, so animations (the splash fade) end.
            ShadowLooper.idleMainLooper( 50, TimeUnit.MILLISECONDS );
            final T value = condition.call();
            if( value != null )
            {
                return value;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "timed out" );
    }

    public static < T > T first( View view, Class< T > type )
    {
        final List< T > found = new ArrayList<>();
        all( view, type, found );
        return found.isEmpty() ? null : found.get( 0 );
    }

    private static < T > void all( View view, Class< T > type, List< T > out )
    {
        if( type.isInstance( view ) )
        {
            out.add( type.cast( view ) );
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                all( ( (ViewGroup) view ).getChildAt( i ), type, out );
            }
        }
    }

    public static File findFile( File dir, String name )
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
}
