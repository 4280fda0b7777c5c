package pridanix.mirum.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.content.overlays.AudioPlayable;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.placeholder.TestActivity;
import pridanix.mirum.utils.MediaUtils;

/**
 * Background audio plays on through the background-audio service; the media buttons and the
 * audio output going away ("becoming noisy") pause it.
 */
@RunWith( RobolectricTestRunner.class )
public class BackgroundAudioTest
{
    @Test
    public void mediaButtonsAndBecomingNoisyPauseTheBackgroundAudio() throws Exception
    {
        Robolectric.buildActivity( TestActivity.class ).setup();
        final Application app = RuntimeEnvironment.getApplication();
        final AudioOverlay overlay = new AudioOverlay( "tune" );
        overlay.uri = Uri.parse( "file:///sdcard/harbour/tune.mp3" );
        overlay.playInBackground = true;
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( app, overlay.uri ), new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
        final AudioPlayable audio = new AudioPlayable( app,
                MainApplication.getApplication().getApplicationGraph().get( EntityFactory.class ).getOrCreateArticle( "harbour" ),
                overlay, null );

        // As the audio overlay hands its audio over when it plays in the background.
        MainApplication.getApplication().getApplicationGraph().get( MediaPlaybackManager.class ).setBackgroundAudioPlayable( audio );
        audio.play();
        runStartedServices( app );

        app.sendBroadcast( mediaButton( KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) );
        runStartedServices( app );
        assertEquals( IPlayable.PlayState.PAUSED, audio.getPlayState() );
        app.sendBroadcast( mediaButton( KeyEvent.KEYCODE_MEDIA_PLAY ) );
        runStartedServices( app );
        assertEquals( IPlayable.PlayState.PLAYING, audio.getPlayState() );

        app.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ).setPackage( app.getPackageName() ) );
        ShadowLooper.idleMainLooper();
        assertEquals( IPlayable.PlayState.PAUSED, audio.getPlayState() );
    }

    private static Intent mediaButton( int keyCode )
    {
        return new Intent( Intent.ACTION_MEDIA_BUTTON ).setPackage( RuntimeEnvironment.getApplication().getPackageName() )
                .putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
    }

    /**
     * Runs the commands sent to the background-audio service, as the system would.
     */
    private static void runStartedServices( Application app )
    {
        ShadowLooper.idleMainLooper();
        Intent command;
        while( ( command = shadowOf( app ).getNextStartedService() ) != null )
        {
            assertEquals( MediaUtils.BackgroundAudioService.class.getName(), command.getComponent().getClassName() );
            Robolectric.buildService( MediaUtils.BackgroundAudioService.class, command ).create().startCommand( 0, 1 );
        }
    }
}
