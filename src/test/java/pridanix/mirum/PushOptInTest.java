/*
 * Stores a push opt-out while push is enabled in the settings, then starts the app and checks that
 * no service starts and that a delivered message is not shown. It then opens the settings screen,
 * finds the push checkbox unchecked, and clicks it. The click must start RegistrationIntentService
 * and store the opt-in where startup reads it.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.library.settings.SettingsActivity;
import pridanix.mirum.push.RegistrationIntentService;
import pridanix.mirum.utils.PreferencesService;

/**
 * The push opt-in with push enabled in the settings: a stored opt-out registers nothing and shows
 * no message; turning the Settings switch on registers, and the choice is the one the next start reads.
 */
@RunWith( RobolectricTestRunner.class )
public class PushOptInTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void optedOutRegistersNothingUntilTheSettingsSwitchIsTurnedOn() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // A separate service over the application's preferences, used to write the opt-out before
        // the app starts and to read the choice back at the end.
        final PreferencesService preferences = new PreferencesService( app );
        // Push is switched on in the settings, so only the stored choice keeps registration from
        // starting.
        TestSettings.set( "PushEnabled", "true" );
        // Written before the activity is built, so startup sees the opt-out.
        preferences.setBoolean( PreferencesService.PUSH_ENABLED_STATUS, false );

        Robolectric.buildActivity( CollectionActivity.class ).setup();
        // No service was started at launch, so the registration service never ran.
        assertNull( shadowOf( app ).getNextStartedService() );
        // A delivered message comes back as null, meaning no notification was shown while opted
        // out.
        assertNull( PushTest.deliver( new Intent().putExtra( "from", "0" ).putExtra( "message", "Not shown" ) ) );

        final SettingsActivity settings = Robolectric.buildActivity( SettingsActivity.class ).setup().get();
        // Runs the pending main-looper work so the preference fragment is attached before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById( android.R.id.content );
        // The checkbox is found by the key string that the app's resources give for the push
        // preference.
        final CheckBoxPreference push = (CheckBoxPreference) fragment.findPreference( app.getString( R.string.pref_push_notification ) );
        // The checkbox reflects the stored opt-out.
        assertEquals( false, push.isChecked() );
        SettingsTest.click( fragment, push );
        // Turning the switch on starts registration right away, without a restart.
        assertEquals( RegistrationIntentService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
        // The opt-in is stored under the same key that was set to false before startup, so the
        // next start reads it.
        assertEquals( true, preferences.getBoolean( PreferencesService.PUSH_ENABLED_STATUS ) );
    }
}
