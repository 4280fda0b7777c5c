/*
 * Robolectric test of the PDF article's background audio overlay. It signs in, opens the article,
 * registers the overlay's audio with the shadow media player and taps the overlay to play it. It
 * then leaves the activity and checks that playback goes on with an ongoing notification. Media
 * button broadcasts pause and resume it, and the audio-becoming-noisy broadcast pauses it.
 * Robolectric only records started services, so runStartedServices replays each command sent to
 * the background-audio service on a new instance, and each assertion on play state follows such a
 * run.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.AudioOverlayView;
import pridanix.mirum.utils.MediaUtils;

/**
 * The PDF article's background audio overlay plays on through the background-audio service after
 * the app is left; the media buttons and the audio output going away ("becoming noisy") pause it.
 */
@RunWith( RobolectricTestRunner.class )
public class BackgroundAudioTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void backgroundAudioPlaysOnAfterLeavingTheAppUntilPaused() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final AuthenticationModel auth = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        auth.signIn( "reader@example.com", "reader1" ).waitForCompletion();
        final ActivityController< CollectionActivity > controller = Robolectric.buildActivity( CollectionActivity.class ).setup();
        AppScreen.tapCard( controller.get(), "Lighthouse report (PDF)" );
        // Polls until the overlay view is laid out in the opened article.
        final AudioOverlayView tune = AppScreen.waitFor( () -> AppScreen.find( controller.get().getWindow().getDecorView(), AudioOverlayView.class ) );
        final AudioOverlay overlay = (AudioOverlay) tune.getData();
        assertTrue( overlay.uri.getPath().endsWith( "/tune.wav" ) );
        // A 60000 ms duration and a 0 ms preparation delay; the shadow player takes a data source
        // only once it is registered like this.
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( app, overlay.uri ), new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );

        AppScreen.tapPage( controller.get(), tune );
        // The tap sends a start command to the background-audio service; playback is asserted only
        // after it has run.
        runStartedServices( app );
        final IPlayable audio = tune.getPlayDelegate();
        assertEquals( IPlayable.PlayState.PLAYING, audio.getPlayState() );

        // Leaving the app pauses foreground media only; the service keeps the audio and its ongoing notification.
        controller.pause().stop();
        runStartedServices( app );
        assertEquals( IPlayable.PlayState.PLAYING, audio.getPlayState() );
        // The ongoing flag is set while the audio plays in the background.
        assertNotEquals( 0, notification( app ).flags & Notification.FLAG_ONGOING_EVENT );

        // Play/pause toggles the playing audio to paused, and the notification loses its ongoing
        // flag.
        app.sendBroadcast( mediaButton( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        runStartedServices( app );
        assertEquals( IPlayable.PlayState.PAUSED, audio.getPlayState() );
        assertEquals( 0, notification( app ).flags & Notification.FLAG_ONGOING_EVENT );
        app.sendBroadcast( mediaButton( KeyEvent.KEYCODE_MEDIA_PLAY ) );
        runStartedServices( app );
        assertEquals( IPlayable.PlayState.PLAYING, audio.getPlayState() );

        app.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ).setPackage( app.getPackageName() ) );
        // The noisy broadcast is handled on the main looper without a service command, so idling
        // it is enough.
        ShadowLooper.idleMainLooper();
        assertEquals( IPlayable.PlayState.PAUSED, audio.getPlayState() );
        // Signs out so the session does not carry into other tests.
        auth.signOut();
    }

    private static Intent mediaButton( int keyCode )
    {
        // Only a key-up event is sent, as the last half of a button press.
        return new Intent( Intent.ACTION_MEDIA_BUTTON ).setPackage( RuntimeEnvironment.getApplication().getPackageName() )
                .putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
    }

    private static Notification notification( Application app )
    {
        // Takes the first notification posted, the one the service shows for the audio.
        return shadowOf( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications().get( 0 );
    }

    /**
     * Runs the commands sent to the background-audio service, as the system would; other services' are dropped.
     */
    private static void runStartedServices( Application app )
    {
        ShadowLooper.idleMainLooper();
        Intent command;
        // Each call removes the intent it returns, so the loop ends once the queue is empty.
        while( ( command = shadowOf( app ).getNextStartedService() ) != null )
        {
            if( MediaUtils.BackgroundAudioService.class.getName().equals( command.getComponent().getClassName() ) )
            {
                // Flags 0 and start id 1; the new instance runs the command as the system would.
                Robolectric.buildService( MediaUtils.BackgroundAudioService.class, command ).create().startCommand( 0, 1 );
            }
        }
    }
}
