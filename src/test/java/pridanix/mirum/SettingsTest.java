/*
 * Starts CollectionActivity, opens Settings from the drawer, and builds the SettingsActivity by
 * hand from the intent that was asked for, then reads the preference list's rows as shown. Rows
 * are clicked by touch through click, and waitForUrlClicks counts the URLClick actions the
 * analytics SDK recorded. Turning usage tracking off must both store false through
 * PreferencesService and set the SDK's privacy status to opt out, and a later privacy policy click
 * must add no tracked action.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.library.settings.SettingsActivity;
import pridanix.mirum.utils.PreferencesService;

/**
 * The Settings screen opened from the drawer, with the shipped settings: its entries, the
 * privacy policy link, and the usage tracking switch that stops tracked events from reaching the
 * analytics SDK. Push is disabled there, so nothing registers and the push switch is not shown.
 */
@RunWith( RobolectricTestRunner.class )
public class SettingsTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void drawerSettingsShowsTheEntriesAndTheSwitchesTakeEffect() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppScreen.waitForCardTitles( activity, 3 );
        assertNull( shadowOf( app ).getNextStartedService() );

        AppScreen.openDrawer( activity );
        AppScreen.tap( activity, AppScreen.findText( activity.getWindow().getDecorView(), "Settings" ) );
        // Robolectric does not start the activity; the requested intent is captured and built
        // below by hand.
        final Intent opened = shadowOf( activity ).getNextStartedActivity();
        final SettingsActivity settings = Robolectric.buildActivity( SettingsActivity.class, opened ).setup().get();
        // Idling the main looper runs pending work, so the settings fragment can be found under
        // the content view.
        ShadowLooper.idleMainLooper();
        final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById( android.R.id.content );

        final List< String > shown = new ArrayList<>();
        for( Preference preference : shown( fragment ) )
        {
            // Each row reads as the title, or the title and summary joined by a colon, e.g. the
            // Version entry gives "Version: 1.0".
            shown.add( preference.getTitle() + ( preference.getSummary() != null ? ": " + preference.getSummary() : "" ) );
        }
        // Category headings such as General and About show up as rows too, because the adapter
        // lists them among the entries.
        assertEquals( Arrays.asList( "General", "Usage tracking", "Privacy policy", "About", "Version: 1.0", "Build: 1.0 (local)" ), shown );

        final Preference privacy = fragment.findPreference( app.getString( R.string.pref_privacy_policy ) );
        click( fragment, privacy );
        final Intent browser = shadowOf( settings ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        assertEquals( "http://127.0.0.1:18080/privacy.html", browser.getDataString() );
        // One URLClick after the first tap, while tracking is still on.
        assertEquals( 1, waitForUrlClicks( 1 ) );

        final CheckBoxPreference tracking = (CheckBoxPreference) fragment.findPreference( app.getString( R.string.pref_track_usage ) );
        assertTrue( tracking.isChecked() );
        click( fragment, tracking );
        assertEquals( false, new PreferencesService( app ).getBoolean( PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS ) );
        click( fragment, privacy );
        // Still one: with tracking off the count never reaches 2, so the wait runs its full second
        // and returns the unchanged count.
        assertEquals( 1, waitForUrlClicks( 2 ) );
        assertEquals( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus() );
    }

    /**
     * Taps a preference's row as a user does.
     */
    static void click( PreferenceFragment fragment, Preference preference )
    {
        final ListView list = (ListView) fragment.getView().findViewById( android.R.id.list );
        // Matches the preference by identity against the adapter's items, then turns the adapter
        // position into a child index by subtracting the first visible position, e.g. item 5 with
        // first visible 2 is child 3.
        for( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            if( list.getAdapter().getItem( i ) == preference )
            {
                AppScreen.tap( fragment.getActivity(), list.getChildAt( i - list.getFirstVisiblePosition() ) );
                ShadowLooper.idleMainLooper( 500, TimeUnit.MILLISECONDS ); // the list clicks once the row has shown its press
                return;
            }
        }
        // Reached only when no adapter item is this preference.
        throw new AssertionError( preference.getTitle() + " is not shown" );
    }

    private static List< Preference > shown( PreferenceFragment fragment )
    {
        final ListView list = (ListView) fragment.getView().findViewById( android.R.id.list );
        final List< Preference > preferences = new ArrayList<>();
        for( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            // Every item is cast to Preference, so category headings, which are preferences too,
            // are included.
            preferences.add( (Preference) list.getAdapter().getItem( i ) );
        }
        return preferences;
    }

    /**
     * The URLClick actions the analytics SDK received, once there are count of them or after a second.
     */
    private static int waitForUrlClicks( int count ) throws InterruptedException
    {
        int clicks = 0;
        // Sleeps before each count and recounts from zero, ending once count is reached or after
        // 20 passes of 50 ms; the result can be below count.
        for( int i = 0; i < 20 && clicks < count; i++ )
        {
            Thread.sleep( 50 );
            clicks = 0;
            for( Map.Entry< String, ? > action : Analytics.getTrackedActions() )
            {
                clicks += "URLClick".equals( action.getKey() ) ? 1 : 0;
            }
        }
        return clicks;
    }
}
