/*
 * Fakes a mounted external card through a ContextImpl shadow and ShadowEnvironment, shows the
 * storage selector dialog over the Settings activity, and reads its list rows. The shadow's static
 * card field must be set before the dialog asks for the app's directories, because
 * getExternalFilesDirs builds the second entry from it. Once two rows show, tapping the second
 * must store the card's path as the selected volume, move the content root under it and dismiss
 * the fragment.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.library.settings.SettingsActivity;
import pridanix.mirum.library.settings.StorageSelectorFragment;
import pridanix.mirum.utils.StorageUtils;

/**
 * The storage selector, which Settings no longer offers but the build still holds: shown,
 * it lists the device's storage and a mounted card with their free space, and a chosen card is
 * stored as the selected location.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = StorageSelectorTest.ShadowCardContext.class )
public class StorageSelectorTest
{
    /**
     * A device with a card: the platform lists the app's directory on it after the primary one.
     */
    @Implements( className = "android.app.ContextImpl", isInAndroidSdk = false )
    public static class ShadowCardContext extends ShadowContextImpl
    {
        /**
         * Static so the test can hand the card folder to the shadow instance Robolectric creates.
         * While it is null, the second File is built as a relative path with no parent.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs( String type )
        {
            // The primary directory comes first and the card's app folder second, the order in
            // which the rows are checked below.
            return new File[] { getExternalFilesDir( type ), new File( card, "Android/data/pridanix.mirum/files" ) };
        }
    }

    @Test
    public void listsTheVolumesAndStoresTheChosenOne() throws Exception
    {
        // The card folder is marked mounted, as the selector's second row expects.
        final File card = ShadowEnvironment.addExternalDir( "1234-ABCD" );
        ShadowEnvironment.setExternalStorageState( card, Environment.MEDIA_MOUNTED );
        ShadowCardContext.card = card;
        final Activity settings = Robolectric.buildActivity( SettingsActivity.class ).setup().get();

        final StorageSelectorFragment selector = new StorageSelectorFragment();
        selector.show( settings.getFragmentManager(), "storageSelectorFragmentTag" );
        // show() only commits a transaction; running it now adds the fragment so getDialog() has a
        // window to search.
        settings.getFragmentManager().executePendingTransactions();
        final ListView list = findList( selector.getDialog().getWindow().getDecorView() );
        // The rows fill in asynchronously. The loop allows up to 100 rounds of 50 ms, about five
        // seconds, idling the main looper each time until two rows exist. If they never appear,
        // the size check below fails.
        for( int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
        }

        final List< String > rows = new ArrayList<>();
        for( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            // Rows are built from the adapter rather than read from the list's children, so the
            // text checks do not depend on layout.
            final View row = list.getAdapter().getView( i, null, list );
            rows.add( ( (TextView) row.findViewById( R.id.text1 ) ).getText() + " / " + ( (TextView) row.findViewById( R.id.text2 ) ).getText() );
        }
        assertEquals( 2, rows.size() );
        // Each row must read a label, then two non-space tokens such as "12 GB", then "free".
        assertTrue( rows.get( 0 ), rows.get( 0 ).matches( "Internal storage / \\S+ \\S+ free" ) );
        assertTrue( rows.get( 1 ), rows.get( 1 ).matches( "SD card / \\S+ \\S+ free" ) );

        final StorageUtils storage = MainApplication.getApplication().getApplicationGraph().get( StorageUtils.class );
        assertNull( storage.getSelectedLocationVolumeId() );
        // getChildAt needs laid-out children, hence the idle before the tap.
        ShadowLooper.idleMainLooper( 100, TimeUnit.MILLISECONDS ); // the rows lay out
        AppScreen.tap( selector.getDialog(), list.getChildAt( 1 ) );
        ShadowLooper.idleMainLooper( 500, TimeUnit.MILLISECONDS ); // the list clicks once the row has shown its press
        // The selected volume id is the card's absolute path, and the content root then lies
        // beneath it.
        assertEquals( card.getAbsolutePath(), storage.getSelectedLocationVolumeId() );
        assertTrue( storage.getContentRoot().getAbsolutePath().startsWith( card.getAbsolutePath() ) );
        // isAdded being false shows that the choice also dismissed the dialog fragment.
        assertFalse( selector.isAdded() );
    }

    /**
     * Depth-first search for the first ListView in the view tree. It returns null when there is
     * none.
     */
    private static ListView findList( View view )
    {
        if( view instanceof ListView )
        {
            return (ListView) view;
        }
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
        {
            final ListView found = findList( ( (ViewGroup) view ).getChildAt( i ) );
            if( found != null )
            {
                return found;
            }
        }
        return null;
    }
}
