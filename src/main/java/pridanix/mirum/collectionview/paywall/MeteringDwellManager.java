package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ArticleScrollPosition;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Tracks a user's focus on a collection. If the user focuses on the same article for
 * certain duration then that article is registered as viewed with the entitlement service.
 */
public class MeteringDwellManager {

    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ArticleEvents _articleEvents;

    // The interval of time (in seconds) an article must be focused on to be considered "focused."
    private final int _dwellTime;

    // The collection scroll position manager
    private final CollectionScrollPositionManager _scrollPositionManager;

    // The current page scroll position.
    private CollectionScrollPosition _scrollPosition;

    // The element currently in focus.
    private CollectionElement _focusElement = null;

    // Set of currently displayed content elements that can be metered
    private final Set<CollectionElement> _dwellableElements = new HashSet<>();

    // latch that's decremented when focus changes (thus canceling any current dwell...)
    private CountDownLatch _dwellLatch = null;

    // For analytics tracking, store (and send) cached dwell data.
    private long _analyticsDwellTimestamp = 0;
    private ContentElement _analyticsCachedContent = null;

    // Signal whether dwell has been requested (so we don't accidentally kick off
    // multiple dwell timer threads...
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    // context data:
    private final CollectionContext _context;
    // Set while the fragment is paused; no dwell is started in that state.
    private boolean _isFragmentPaused = false;

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Injection has to come first, because _settingsService is read a few lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        boolean isTablet = MainApplication.isTablet();

        Integer dwellTime = _settingsService.getInteger(
                isTablet? "MeteringDwell/Tablet" : "MeteringDwell/Phone"
        );

        // When the setting is missing, the dwell time falls back to 25 seconds on tablets and 15
        // on phones. A configured value is used as given, with no range check.
        _dwellTime = (dwellTime == null) ? (isTablet? 25 : 15) : dwellTime;

        _scrollPositionManager = scrollPositionManager;
        // The handler is subscribed before the current position is read. From then on, every
        // position change replaces _scrollPosition through the handler.
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // Only a DpsActivity is asked whether it is paused; any other activity counts as running.
        _isFragmentPaused = (_context.getActivity() instanceof DpsActivity)? _context.getActivity().isPaused() : false;
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
    }

    // Methods that manage the dwell timer and metering state.
    // Restarting the dwell also optionally shows the metering toast.

    private synchronized void restartDwell() {
        // Any running dwell is cancelled first, so only one latch is ever live. The cancelled
        // runnable sees a count of zero and reports a preview instead of a view.
        stopDwell();

        // A null focus element is never in the set, so it never starts a dwell. getAndSet keeps a
        // second request from queuing another runnable before the first one has picked up its
        // latch.
        if (!_isFragmentPaused && _dwellableElements.contains(_focusElement)) {
            _dwellLatch = new CountDownLatch(1);
            if (!_dwellRequested.getAndSet(true)) {
                _executor.execute(_dwellRunnable);
            }

            // Monitor Articles that do not use smooth scrolling. The dwell timer restarts
            // when they scroll between their elements.
            ContentElement articleElement = _focusElement.getContentElement();
            if (articleElement instanceof Article && !((Article)articleElement).isSmoothscrolling()) {
                // This handler is removed again in updateFocusIndex when focus moves to another
                // element.
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // Toasts must be shown from a thread with a looper, and restartDwell can be called off
            // the UI thread.
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                MainApplication.getAppContext(),
                                String.format(
                                        MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
                                        _deviceUtils.getApplicationLabel()
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
    }

    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            // Counting down wakes the waiting runnable early. Nulling the latch makes a repeated
            // stopDwell a no-op.
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    // Waits for the dwell time on a background thread, then registers the article as viewed
    // unless the dwell was stopped in the meantime.
    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            // initialization:
            CountDownLatch dwellLatch = null;
            synchronized (MeteringDwellManager.this) {
                // Clearing the flag lets the next restartDwell queue a new runnable. The latch,
                // start time and content are captured under the lock so they belong to the same
                // request.
                if (_dwellRequested.getAndSet(false)) {
                    dwellLatch = _dwellLatch;
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = (_focusElement != null) ? _focusElement.getContentElement() : null;
                }
            }

            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // wait for the dwell time, or until the dwell is stopped
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // An interrupted wait returns without tracking a preview or registering a
                    // view.
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A count of zero means stopDwell ran before the timeout. When the timeout
                // expires, the count is still 1.
                if (dwellLatch.getCount() == 0) {
                    // Dwell timer was canceled.
                    // Track the time the article was previewed before cancellation:
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article analyticsArticle = (Article) _analyticsCachedContent;
                        if (analyticsArticle.canPreview()) {
                            // For example, a dwell started 12,500 ms before cancellation is
                            // tracked as 12.5 seconds previewed.
                            long dateDiff = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double secondsViewed = dateDiff / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, secondsViewed );
                        }
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    // The dwell cycle completed. Only count it if the focus element is still dwellable.
                    ContentElement refElement = null;
                    // This rechecks under the lock, because the element may have been unregistered
                    // just as the wait timed out.
                    synchronized (MeteringDwellManager.this) {
                        ContentElement element = (_focusElement != null) ? _focusElement.getContentElement() : null;
                        if (_dwellableElements.contains(_focusElement) && element instanceof Article) {
                            refElement = element;
                        }
                    }

                    if (refElement != null && ((Article) refElement).canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", ((Article) refElement).getId());

                        // A view is registered only after a full, uncancelled dwell. The preview
                        // is then tracked with the full dwell time.
                        _entitlementService.registerArticleViewed((Article) refElement);
                        // metering preview:
                        _articleEvents.trackPreview(refElement, _dwellTime );
                    }
                }
            }
        }
    };

    private synchronized void updateFocusIndex(int newFocusIndex) {
        // The page handler is detached from the old focus so its page changes no longer restart
        // the dwell.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        // A null list or an index past its end leaves no focus element, so no new dwell starts.
        if (_scrollPosition.getViewableElements() != null && _scrollPosition.getViewableElements().size() > newFocusIndex) {
            _focusElement = _scrollPosition.getViewableElements().get(newFocusIndex);
            restartDwell();
        }
    }

    /**
     * Method used in registering the elements we want to consider for metering.
     * Registering an element that is already registered has no effect.
     */
    public synchronized void registerDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        // special-case for an invalid _focusElement (set it to current _scrollPosition focus):
        if (_focusElement == null) {
            // The focus element is picked lazily on the first registration after it was cleared.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement contentElement = collectionElement.getContentElement();
        if (contentElement instanceof Article) {
            Article article = (Article)contentElement;
            // Only previewable articles that are entitled neither through their collection nor on
            // their own are metered.
            if (!collectionElement.getCollection().isEntitled() && !article.isEntitled() && article.canPreview()) {
                // add returns false for duplicates, so registering again does not restart a
                // running dwell.
                if (_dwellableElements.add(collectionElement)) {
                    DpsLog.v(DpsLogCategory.METERING,
                            "Registered dwellable content element %s", article.getId());
                    // This is an identity comparison with the current focus element.
                    if (_focusElement == collectionElement) {
                        restartDwell();
                    }
                }
            }
        }
    }

    /**
     * Method used in unregistering the element from consideration for metering.
     * Stops the dwell if the element is the focus element.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }
        // Unregistering an element that was never registered does nothing.
        if (_dwellableElements.remove(collectionElement)) {
            DpsLog.v(DpsLogCategory.METERING,
                    "Unregistered dwellable content element %s", collectionElement.getContentElement().getId());
            if (_focusElement == collectionElement) {
                stopDwell();
            }
        }
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> element : data) {
                if ("scrollPosition".equals(element.getPropertyName())) {
                    ScrollPosition oldScrollPosition = (ScrollPosition) element.getOldValue();
                    ScrollPosition newScrollPosition = (ScrollPosition) element.getNewValue();

                    // The dwell restarts only when the article first gets an article scroll
                    // position or moves to another page index.
                    if (newScrollPosition instanceof ArticleScrollPosition &&
                            (!(oldScrollPosition instanceof ArticleScrollPosition) ||
                                    ((ArticleScrollPosition) oldScrollPosition).getFocusIndex() !=
                                    ((ArticleScrollPosition) newScrollPosition).getFocusIndex())
                            ) {
                        restartDwell();
                    }
                }
            }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            if ("scrollPosition".equals(data.getPropertyName())) {
                CollectionScrollPosition oldValue = (CollectionScrollPosition) data.getOldValue();
                _scrollPosition = (CollectionScrollPosition) data.getNewValue();

                // when index or total count change we need to find what article is the current one:
                if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex() || oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
                    // This is reached when the focus index changes or the viewable list is a
                    // different instance, even if its contents are equal.
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // If fragment paused, stop the viewing timer, and restart it when resumed:
            Activity activity = _context.getActivity();
            // also, if the activity is simply changing configurations, then it will be destroyed, and
            // recreated automatically, so as far as we're concerned, it's not "paused"
            if (!activity.isChangingConfigurations()) {
                // A configuration change skips this branch, so the dwell keeps running through it.
                _isFragmentPaused = true;
                stopDwell();

                // clean up our signal handlers if the Activity is finishing...
                if (activity.isFinishing()) {
                    // When finishing, every handler is detached so this manager receives no
                    // further signals.
                    _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
                    _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // This mirrors the pause handler: a resume caused by a configuration change does not
            // restart the dwell.
            if (!_context.getActivity().isChangingConfigurations()) {
                _isFragmentPaused = false;
                restartDwell();
            }
        }
    };
}
