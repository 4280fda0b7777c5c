package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.delegates.ContentLifecycleDelegate;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * A lifecycle delegate for overlays. Can be set to auto-start the content once it enters the view,
 * optionally with a delay.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    /**
     * When true, the content auto-starts once it is in view, focused and has no visibility
     * blockers.
     */
    private boolean _autoStart;
    private int _autoStartDelay;
    /**
     * Non-null while an auto start is pending, or after one ran and was not reset. autoStart never
     * schedules a second one while this is set.
     */
    private DelayedStarter _starter;
    private Executor _executor;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;
    private OverlayBindingActionService _bindingService;

    /**
     * Creates an OverlayLifecycleDelegate given an {@link IOverlayView} content. Will optionally
     * auto start {@code content} after {@code autoStartDelay} milliseconds if {@code shouldAutoStart}
     * is true
     * @param content The overlay content
     * @param bindingService The service the overlay is registered with, may be null
     * @param shouldAutoStart Whether the content should auto start
     * @param autoStartDelay The initial delay in ms of auto start
     * @param context The CollectionContext
     * @param executor The executor to be used to execute the auto start task
     * @param signals The signal factory
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signals)
    {
        super(content, LoadPriority.ContentType.OVERLAY, signals);
        _bindingService = bindingService;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        _context = context;
        if (_context != null)
        {
            // A fragment pause cancels a pending start, except during a configuration change. In
            // that case the pending start survives.
            _fragmentPausedHandler = new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void data)
                {
                    if (!_context.getActivity().isChangingConfigurations())
                    {
                        cancelAutoStart();
                    }
                }
            };
            // The handler is added here and removed only in onExitFar.
            _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        }
        else
        {
            _fragmentPausedHandler = null;
        }
    }

    /**
     * See
     * {@link #OverlayLifecycleDelegate(IOverlayView, OverlayBindingActionService, boolean, int, CollectionContext, Executor, SignalFactory)
     * original constructor}
     */
    public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signals)
    {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signals);
    }

    /**
     * Creates a delegate without auto start that registers the overlay with the given
     * OverlayBindingActionService.
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signals)
    {
        // With a null context no pause handler is added. Auto start is off, so the null executor
        // is never used.
        this(content, bindingService, false, 0, null, null, signals);
    }

    @Override
    public void onInView()
    {
        // The overlay is registered on every in-view, near and far transition, so registerOverlay
        // may be called repeatedly for the same overlay.
        registerWithBindingService();
        super.onInView();
        // This runs after super so that canAutoStart sees the IN_VIEW state.
        autoStart();
    }

    /**
     * Called for auto start if {@code shouldAutoStart} is true when the content is
     * in view
     */
    public void onAutoStart()
    {
    }

    /**
     * Allows the overlay content to be manually started if it was previous set to auto start. This
     * cancels any pending delayed tasks
     */
    public void manuallyStart()
    {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        }
        else
        {
            // If the starter already ran, cancel returns false and _starter stays set. That blocks
            // further auto starts until resetAutoStart clears it.
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        registerWithBindingService();
        super.onNear(subPriority, location);
        cancelAutoStart();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location)
    {
        registerWithBindingService();
        super.onFar(subPriority, location);
        cancelAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (_context != null)
        {
            _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus()
    {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        // Unlike cancelAutoStart, this clears _starter even after a start, so focusing again can
        // auto-start again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean setVisible = super.removeVisibilityBlocker(blocker);
        // Removing a blocker may be the last condition missing for auto start.
        autoStart();
        return setVisible;
    }

    protected boolean canAutoStart()
    {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    private void autoStart()
    {
        if (_autoStart && _starter == null && canAutoStart())
        {
            // With no delay, the start runs on the executor when one is set. Otherwise it runs
            // synchronously on the calling thread.
            if (_autoStartDelay <= 0)
            {
                _starter = new DelayedStarter(0);
                if (_executor != null)
                {
                    _executor.execute(_starter);
                }
                else
                {
                    _starter.run();
                }
            }
            else
            {
                _starter = new DelayedStarter(_autoStartDelay);
                // A positive delay always goes through the executor, so auto start with a delay
                // requires a non-null executor.
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart()
    {
        if (_starter != null)
        {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart()
    {
        if (_starter != null)
        {
            // A starter that already ran is kept, which stops later calls from starting the
            // content again.
            if (_starter.cancel())
            {
                _starter = null;
            }
        }
    }

    private void registerWithBindingService()
    {
        if (_bindingService != null)
        {
            // The content passed to the constructor is an IOverlayView, so this cast holds.
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService()
    {
        if (_bindingService != null)
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    /**
     * Waits out the delay, then starts the content unless canceled. Both methods are synchronized
     * on the starter.
     */
    private class DelayedStarter implements Runnable
    {
        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay)
        {
            _delay = delay;
        }

        @Override
        public synchronized void run()
        {
            if (_delay > 0)
            {
                try
                {
                    // wait releases the monitor, so cancel can enter and notifyAll can end the
                    // delay early. An interrupt also ends it early.
                    wait(_delay);
                }
                catch (InterruptedException e)
                {
                }
            }

            // State and focus are checked again because either may have changed during the delay.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
            {
                _hasStarted = true;
                onAutoStart();
            }
        }

        public synchronized boolean cancel()
        {
            _canceled = true;
            notifyAll();
            // Returns true if onAutoStart has not run. Because both methods are synchronized, a
            // cancel issued during onAutoStart waits for it to finish and then returns false.
            return !_hasStarted;
        }
    }
}
