/*
 * Adds video media events to overlay tracking. An atomic flag pairs each overlay start with at
 * most one stop. Video start, pause, resume and stop run under one lock through a small play-state
 * machine and send a media event only when the state actually changes. The first video start
 * builds the media settings that later events depend on, so pause, resume and stop are dropped
 * with a warning until then. Every media event sends the same shared map with an updated progress
 * value.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoOverlayTracker extends OverlayTracker
{
    public static enum VideoPlayState {
        UNINITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Shared by all media events; it holds videoName, mediaSettings and the latest progress, and
     * the presence of mediaSettings shows that a video start has happened.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();

    /**
     * Guarded by _videoPlayStateLock; it leaves UNINITIALIZED only through trackVideoStart, which
     * always moves it to PLAYING.
     */
    private VideoPlayState _videoPlayState;
    private final Object _videoPlayStateLock = new Object();
    private AtomicBoolean _isOverlayStarted;

    public VideoOverlayTracker( Overlay overlay, Article article, CollectionElement collectionElement )
    {
        super( overlay, article, collectionElement );

        _videoPlayState = VideoPlayState.UNINITIALIZED;
        _isOverlayStarted = new AtomicBoolean( false );

        MainApplication
                .getApplication()
                .getApplicationGraph()
                .inject( this );
    }

    @Override
    public void trackStart( boolean isAutoplay )
    {
        // Only track a start once until the overlay is stopped again
        if ( _isOverlayStarted.compareAndSet( false, true ) ) {
            super.trackStart( isAutoplay );
        }
    }

    @Override
    public void trackStop()
    {
        // Only a started overlay can be stopped, and stopping lets trackStart fire again for the
        // next start.
        if ( _isOverlayStarted.compareAndSet( true, false ) ) {
            super.trackStop();
        }
    }

    public void trackVideoStart( int duration, int progress )
    {
        synchronized ( _videoPlayStateLock ) {
            if ( _videoPlayState == VideoPlayState.UNINITIALIZED ) {
                //MediaSettings should only get initialized one time
                initializeMediaSettings( duration );
            }

            // This also fires after a stop, which sends VideoStart again without rebuilding the
            // settings.
            if ( _videoPlayState != VideoPlayState.PLAYING ) {
                // Progress is divided by 1000 and rounded up, so 1500 becomes 2.0 and 1000 stays
                // 1.0.
                _mediaMetrics.put( "progress", Math.ceil( progress / 1000.0 ) );
                _tracker.trackMedia( "VideoStart", _mediaMetrics );
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    public void trackVideoStop( int progress )
    {
        // Checked before taking the lock; without settings there is no media session to report
        // against.
        if ( !_mediaMetrics.containsKey( "mediaSettings" ) ) {
            DpsLog.w( DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called" );
            return;
        }

        synchronized ( _videoPlayStateLock ) {
            if ( _videoPlayState != VideoPlayState.STOPPED ) {
                _mediaMetrics.put( "progress", Math.ceil( progress / 1000.0 ) );
                _tracker.trackMedia( "VideoStop", _mediaMetrics );
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }

    public void trackVideoPause( int progress )
    {
        if ( !_mediaMetrics.containsKey( "mediaSettings" ) ) {
            DpsLog.w( DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called" );
            return;
        }

        synchronized ( _videoPlayStateLock ) {
            // A pause after a stop is ignored, so STOPPED can only be left through resume or
            // start.
            if ( _videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED ) {
                _mediaMetrics.put( "progress", Math.ceil( progress / 1000.0 ) );
                _tracker.trackMedia( "VideoPause", _mediaMetrics );
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }

    public void trackVideoResume( int progress )
    {
        if ( !_mediaMetrics.containsKey( "mediaSettings" ) ) {
            DpsLog.w( DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called" );
            return;
        }

        synchronized ( _videoPlayStateLock ) {
            // This fires from PAUSED or STOPPED; a resume while already playing is dropped.
            if ( _videoPlayState != VideoPlayState.PLAYING ) {
                _mediaMetrics.put( "progress", Math.ceil( progress / 1000.0 ) );
                _tracker.trackMedia( "VideoResume", _mediaMetrics );
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }

    private void initializeMediaSettings( int duration )
    {
        if ( !_mediaMetrics.containsKey( "mediaSettings" ) ) {
            // The overlay's id is used as the media name, and the duration is divided by 1000 and
            // rounded down, so 90500 gives 90.0.
            String videoName = (String) _overlayMetrics.getData( "id" );

            MediaSettings mediaSettings = Media.settingsWith(
                    videoName,
                    Math.floor( duration / 1000.0 ),
                    "Android Native Player",
                    "Android Native Player Id" );

            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;

            _mediaMetrics.put( "videoName", videoName );
            // Storing the settings is what lets pause, resume and stop pass their guard.
            _mediaMetrics.put( "mediaSettings", mediaSettings );
        } else {
            DpsLog.w( DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once" );
        }
    }
}
