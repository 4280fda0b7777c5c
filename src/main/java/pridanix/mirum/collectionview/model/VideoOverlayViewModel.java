/*
 * Holds a video overlay's playback state, which is a seek time and a playing flag. Setters store
 * the value under the write lock. When called with DispatchChange.YES, they then dispatch a signal
 * and pass the sender to listeners. Getters read under the read lock. reset() clears both values
 * without any signal. A tracker built from the overlay, article and collection element is exposed
 * through getTracker.
 */
package pridanix.mirum.collectionview.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.OverlayTracker;
import pridanix.mirum.analytics.VideoOverlayTracker;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.content.overlays.CustomVideoView;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {
  
  private int _seekTime = 0;
  private boolean _isPlaying = false;
  
  /**
   * Stays at -1 until setFinishedSeekTime stores a value; reset() leaves it unchanged.
   */
  private int _finishedPlayingSeekTime = -1;
  
  private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
  private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;
  private VideoOverlayTracker _tracker;
  
  public VideoOverlayViewModel(VideoOverlay overlay, Article article, CollectionElement collectionElement) {
    super(overlay, article);
    // _signalFactory is already set here because the superclass constructor has run the injection.
    _seekTimeChangedSignal = _signalFactory.createSignal();
    _isPlayingChangedSignal = _signalFactory.createSignal();
    MainApplication.getApplication().getApplicationGraph().inject(this);
    
    _tracker = new VideoOverlayTracker(overlay, article, collectionElement);
  }

  public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
    return _seekTimeChangedSignal;
  }
  
  /**
   * The signal fires after the lock is released, so listeners run without it held and any read
   * they make sees the new time. DispatchChange.NO stores the time silently.
   */
  public void setSeekTime(int time, CustomVideoView sender, DispatchChange dispatchToSignal) {
    _writeLock.lock();
    try {
      _seekTime = time;
    } finally {
      _writeLock.unlock();
    }
    
    if (dispatchToSignal == DispatchChange.YES) {
      _seekTimeChangedSignal.dispatch(sender);
    }
  }
  
  public int getSeekTime() {
    _readLock.lock();
    try {
      return _seekTime;
    } finally {
      _readLock.unlock();
    }
  }
  
  public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
    return _isPlayingChangedSignal;
  }

  /**
   * Follows the same store-then-dispatch order as setSeekTime; the sender can be any object.
   */
  public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchToSignal) {
    _writeLock.lock();
    try {
      _isPlaying = isPlaying;
    } finally {
      _writeLock.unlock();
    }
    
    if (dispatchToSignal == DispatchChange.YES) {
      _isPlayingChangedSignal.dispatch(sender);
    }
  }
  
  public boolean isPlaying() {
    _readLock.lock();
    try {
      return _isPlaying;
    } finally {
      _readLock.unlock();
    }
  }

  public void setFinishedSeekTime(int seekTime) {
    _finishedPlayingSeekTime = seekTime;
  }
  
  public int getFinishedSeekTime() {
    return _finishedPlayingSeekTime;
  }

  /**
   * Sends no signal, so listeners are not told that playback stopped or that the time went back to
   * 0.
   */
  public void reset() {
    _writeLock.lock();
    try {
      _isPlaying = false;
      _seekTime = 0;
    } finally {
      _writeLock.unlock();
    }
  }
  
  public OverlayTracker getTracker() {
    return _tracker;
  }
}
