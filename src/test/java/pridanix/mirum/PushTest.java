/*
 * Runs the push path end to end under Robolectric, with the test doing the platform's part. With
 * push enabled in the test settings, starting CollectionActivity only queues a start of
 * RegistrationIntentService; the test pops that intent, runs the service by hand, and checks both
 * the local completion broadcast and the stored SENT_TOKEN_TO_SERVER flag. Messages then go to
 * DpsGcmListenerService through deliver, which polls the shadow NotificationManager. Each
 * notification's content intent is replayed into a fresh CollectionActivity or read for its navto
 * extra.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.CollectionViewUtils;
import pridanix.mirum.push.DpsGcmListenerService;
import pridanix.mirum.push.RegistrationIntentService;

/**
 * Push: registration from the app's start when the settings enable push, and a
 * message shown as a notification that opens the app at its navto target. The platform's part
 * (running the started service, delivering a message) is played by the test.
 */
@RunWith( RobolectricTestRunner.class )
public class PushTest
{
    /**
     * Robolectric's application for this test; the started-service queue and the notification
     * manager checked below are both read from it.
     */
    private final Application _app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Runs once for the class, before any activity is built.
        StandInServer.start();
    }

    @Test
    public void registersAtStartAndAMessageOpensTheAppAtItsTarget() throws Exception
    {
        // Must be set before the activity is built, because the start queues the registration only
        // when the settings enable push.
        TestSettings.set( "PushEnabled", "true" );
        final List< String > broadcasts = new ArrayList<>();
        // Registered before the service runs, so the completion broadcast is not missed; recording
        // each action lets the check below catch a missing broadcast as well as a repeated one.
        LocalBroadcastManager.getInstance( _app ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                broadcasts.add( intent.getAction() );
            }
        }, new IntentFilter( RegistrationIntentService.REGISTRATION_COMPLETE ) );

        // setup runs the activity through create, start and resume; the service start it asks for
        // is only queued in the shadow application, not run.
        Robolectric.buildActivity( CollectionActivity.class ).setup();
        // getNextStartedService pops the oldest queued start, so the registration must be the
        // first service started after setup.
        final Intent registration = shadowOf( _app ).getNextStartedService();
        assertEquals( RegistrationIntentService.class.getName(), registration.getComponent().getClassName() );
        // Plays the platform: handleIntent runs the service's work directly on the test thread
        // with the captured intent.
        Robolectric.buildIntentService( RegistrationIntentService.class, registration ).create().handleIntent();
        // Local broadcasts are handed out through the main looper, so it is idled before the list
        // is read.
        ShadowLooper.idleMainLooper();
        // Exactly one completion broadcast; none or two would fail here.
        assertEquals( Arrays.asList( RegistrationIntentService.REGISTRATION_COMPLETE ), broadcasts );
        assertTrue( PreferenceManager.getDefaultSharedPreferences( _app ).getBoolean( RegistrationIntentService.SENT_TOKEN_TO_SERVER, false ) );

        // A message to the subscribed topic arrives only because the registration subscribed.
        final Notification notification = deliver( new Intent().putExtra( "from", "/topics/global" )
                .putExtra( "message", "New issue out" ).putExtra( "navto", "navto://more" ) );
        assertEquals( "New issue out", shadowOf( notification ).getContentText() );

        // getSavedIntent reads the intent the PendingIntent wraps without firing it.
        final Intent open = shadowOf( notification.contentIntent ).getSavedIntent();
        assertEquals( CollectionActivity.class.getName(), open.getComponent().getClassName() );
        // Building a new activity with that intent stands in for the user's tap on the
        // notification.
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class, open ).setup().get();
        assertFalse( AppScreen.waitForCardTitles( activity, 1 ).isEmpty() );
        // The target that CollectionActivity hands to its navigation controller.
        final CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get( CollectionViewUtils.class );
        assertEquals( "navto://more", utils.getNavToFromIntent( activity.getIntent() ) );

        // A second message replaces the notification; tapping it opens the second message's target.
        deliver( new Intent().putExtra( "from", "/topics/global" )
                .putExtra( "message", "Another issue out" ).putExtra( "navto", "navto://another" ) );
        final NotificationManager manager = (NotificationManager) _app.getSystemService( Context.NOTIFICATION_SERVICE );
        // deliver stops at the first notification it finds, which here can still be the first
        // message's, so the test waits until the shown text changes.
        final Notification second = AppScreen.waitFor( () ->
        {
            // Index 0 reads the one notification expected after the replacement; the lambda yields
            // null while the old text still shows.
            final Notification shown = shadowOf( manager ).getAllNotifications().get( 0 );
            return "Another issue out".equals( shadowOf( shown ).getContentText() ) ? shown : null;
        } );
        assertEquals( "navto://another", shadowOf( second.contentIntent ).getSavedIntent().getStringExtra( "navto" ) );
    }

    /**
     * Delivers a message as the platform would; the notification it shows, or null after a second.
     */
    static Notification deliver( Intent message ) throws InterruptedException
    {
        // startCommand with flags 0 and start id 1 hands the message's extras to the service as a
        // platform delivery would.
        Robolectric.buildService( DpsGcmListenerService.class, message ).create().startCommand( 0, 1 );
        final NotificationManager manager =
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService( Context.NOTIFICATION_SERVICE );
        // Up to 20 checks 50 ms apart, about one second, ending as soon as any notification is
        // posted; a notification already present ends the wait at once.
        for( int i = 0; i < 20 && shadowOf( manager ).getAllNotifications().isEmpty(); i++ )
        {
            Thread.sleep( 50 );
        }
        return shadowOf( manager ).getAllNotifications().isEmpty() ? null : shadowOf( manager ).getAllNotifications().get( 0 );
    }
}
