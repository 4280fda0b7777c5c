/*
 * Turns overlay action models into Runnables and runs them. internalCreateTaskForAction maps each
 * action kind to a task and recurses into groups, so every child of a group is built with forGroup
 * set. Parallel groups hand their children to the BackgroundExecutor and wait on a latch, sequence
 * groups run them one after another on the calling thread, sleeps block the thread, link tasks
 * post their work to the UI thread, and simple actions find a target view and give it a delegate.
 * A CancellationException from a child ends the looping of the group that holds it, and that
 * group's run swallows the exception.
 */
package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.articlemodel.BaseOverlayAction;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.OpenLinkAction;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.articlemodel.OverlayActionGroup;
import pridanix.mirum.articlemodel.SleepOverlayAction;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.content.overlays.ButtonOverlayView;
import pridanix.mirum.content.overlays.IOverlayView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.SharedResourceUtils;
import pridanix.mirum.utils.UriUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {

    /**
     * Returns null for a null action, an unknown action kind, or a group whose type is neither
     * PARALLEL nor SEQUENCE, and only logs the case; group constructors drop null children.
     * forGroup is passed down unchanged through the single-child shortcut.
     */
    private static Runnable internalCreateTaskForAction(CollectionContext context, final BaseOverlayAction action,
            final IOverlayView sender, final String overlayId, OnEventOverlayBinding.Type event, boolean forGroup) {
        Runnable runnable = null;
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;

            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // optimization, if the group is a parallel group and only contains one action - use that action.
                if (group.actions != null && group.actions.size() == 1) {
                    // The lone child replaces the group, so the group's loopCount plays no part on
                    // this path, and the child keeps the caller's forGroup value.
                    BaseOverlayAction singleAction = group.actions.get(0);
                    runnable = internalCreateTaskForAction(context, singleAction, sender, overlayId, event, forGroup);
                    return runnable;
                } else {
                    runnable = new ParallelActionTask(context, group, sender, overlayId, event);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                runnable = new SequenceActionTask(context, group, sender, overlayId, event);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loopCount of zero or less counts as one pass, and all loops are folded into one
            // sleep. For example, 500 ms with loopCount 3 sleeps 1500 ms, and 500 ms with
            // loopCount -1 sleeps 500 ms.
            int i = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            runnable = new SleepActionTask(sleepAction.timeInMs * i);

        } else if (action instanceof OpenLinkAction) {
            runnable = new OpenLinkActionTask((OpenLinkAction)action, sender, overlayId, context.getNavigationController());

        } else if (action instanceof OverlayAction) {
            // At top level forGroup is false, which later selects the non-blocking delegate.
            runnable = new SimpleActionTask((OverlayAction) action, sender, event,
                    context.getOverlayBindingActionService(), forGroup);
        }

        if (runnable == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null) ? action
                    .getClass().getName() : "null");
        }

        return runnable;
    }

    /**
     * Entry point for a top-level action. Passing false means a lone simple action does not wait
     * for its target to report done.
     */
    public static Runnable createTaskForAction(CollectionContext context, final BaseOverlayAction action,
            final IOverlayView sender, final String overlayId, OnEventOverlayBinding.Type event) {
        return internalCreateTaskForAction(context, action, sender, overlayId, event, false);

    }

    public static class ParallelActionTask implements Runnable {

        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId,
                OnEventOverlayBinding.Type event) {
            // Injection has to happen before run, which uses _backgroundExecutor. Child tasks are
            // built eagerly here, and nested link or parallel tasks inject themselves in their own
            // constructors.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = group;

            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }

        }

        /**
         * Field initializers run before the constructor body even though they are declared below
         * it, so this list exists when the constructor loop adds to it. It is not changed after
         * construction, so every pass runs the same children.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        @Override
        public void run() {
            // When every child was unsupported, run goes straight to the log.
            if (!_tasks.isEmpty()) {
                try {
                    // run parallel
                    if (_group.loopCount < 0) {
                        // With a negative loopCount, only a cancelling child or an interrupt ends
                        // this loop, and both arrive as a CancellationException.
                        while (true) {
                            runActions();
                        }
                    }

                    // loopCount 0 runs no pass, and 3 runs three passes, each started only after
                    // the previous pass fully finished.
                    for (int count = _group.loopCount; count > 0; count--) {
                        runActions();
                    }
                } catch (CancellationException e) {
                    // ok.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Submits the children and waits until all of them finish, so consecutive passes do not
         * overlap. A cancel in any child ends the group once the pass completes.
         */
        private void runActions() throws CancellationException {
            // The latch is sized to the child count. Each wrapper counts down in finally, so await
            // returns even when a child throws something other than cancellation.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // The cancellation is recorded rather than rethrown, because an
                            // exception on the executor thread would never reach the thread
                            // waiting below.
                            canceled.set(true);
                        } finally {
                            finished.countDown();
                        }
                    }
                });
            }
            try {
                finished.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the group at once, and children already
                // submitted keep running.
                throw new CancellationException();
            }
            // This is checked only after every child has finished, so one cancelling child still
            // lets its siblings complete the pass.
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs its children on the calling thread in list order. A blocking child, such as a sleep or
     * a simple action with a blocking delegate, holds back the next one.
     */
    private static class SequenceActionTask implements Runnable {

        SequenceActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId,
                OnEventOverlayBinding.Type event) {
            _group = group;

            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }

        }

        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // run in sequence
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    }
                    for (int count = _group.loopCount; count > 0; count--) {
                        runActions();
                    }
                } catch (CancellationException e) {
                    // ok.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // A CancellationException from a child skips the rest of this pass and propagates to
            // run, which stops looping.
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable {

        @Inject FileUtils _fileUtils;

        @Inject ThreadUtils _threadUtils;

        @Inject SharedResourceUtils _sharedResourceUtils;

        OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, String overlayId,
                NavigationController navController) {

            // Injection must come before the scheme check below, which uses _fileUtils and
            // _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            if (action.uri != null && action.uri.getScheme() == null) {
                // we need to convert this to a file uri.
                File htmlResRoot = _fileUtils.appendPathToFile(
                        sender.getArticle().getRoot().getParentFile(), "HTMLResources");
                String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources",
                        "file://" + htmlResRoot.getAbsolutePath());
                _uri = _sharedResourceUtils.convertArticleSharedResourceUri(sender.getArticle(),
                        Uri.parse(origHtmlResourcePath));

            } else {
                _uri = action.uri;
            }

            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        private final boolean _requestConfirmation;

        private final Uri _uri;

        private final IOverlayView _sender;

        private final NavigationController _navController;

        private final boolean _openInApp;

        private final String _overlayId;

        @Override
        public void run() {
            // Analytics, dialogs and navigation all run inside this posted Runnable, because
            // Android dialogs must be built and shown on the UI thread.
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                        return;
                    }
                    // navto and goto links go straight to the navigation controller, ignoring
                    // openInApp and confirmation. The sender must be a ButtonOverlayView here, or
                    // the cast throws.
                    if (scheme.equalsIgnoreCase("navto")) {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                        return;
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                        return;
                    }

                    // http links are tracked as opening in the device browser whatever _openInApp
                    // is.
                    if (UriUtils.isHttpUri(_uri)) {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                    }

                    // Confirmation applies only to links that open outside the app. In-app links,
                    // and external ones without requestConfirmation, open at once.
                    if (!_openInApp && _requestConfirmation) {
                        // request confirmation before opening a link that opens in an external window
                        Activity currentActivity = MainApplication.getCurrentActivity();

                        if (currentActivity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            builder.setTitle(R.string.openExternalLinkDialogTitle);
                            builder.setMessage(R.string.openExternalLinkDialogBody);

                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    openUri();
                                }
                            });

                            // A null listener means choosing No just dismisses the dialog and
                            // leaves the link unopened.
                            builder.setNegativeButton(R.string.no, null);

                            AlertDialog dialog = builder.create();
                            dialog.show();

                        } else {
                            // With no current activity the link is not opened at all.
                            DpsLog.e(DpsLogCategory.ACTIVITY,
                                    "Cannot show external link dialog because the currentActivity is null");
                        }
                    } else {
                        openUri();
                    }
                }
            });

        }

        /**
         * Shared by the dialog's Yes button and the direct path, so both open the link the same
         * way.
         */
        private void openUri() {
            _navController.handleUri(_sender.getArticle(), _uri, _openInApp);
        }

    }

    /**
     * Blocks whichever thread runs it, either the sequence's calling thread or an executor thread
     * for a parallel group.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                // An interrupt is turned into a cancellation, so the enclosing group stops looping
                // instead of going on.
                throw new CancellationException();
            }
        }

    }

    /**
     * Runs one overlay action on a resolved target. Nothing happens when no target can be
     * resolved.
     */
    private static class SimpleActionTask implements Runnable {

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event,
                OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        private final OverlayBindingActionService _bindingService;

        private final OverlayAction _action;

        private final IOverlayView _sender;

        private final boolean _forGroup;

        private final OnEventOverlayBinding.Type _event;

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            // Inside a group the blocking delegate makes this task wait until the target signals,
            // so sequences keep their order. At top level the non-blocking delegate returns at
            // once and never reports a cancel.
            if (_forGroup) {
                delegate = new ActionTaskDelegatesBlocking();
            } else {
                delegate = new ActionTaskDelegatesNonBlocking();
            }
            target.executeAction(_action, delegate, _event);

            // With a blocking delegate, this call does not return until the target calls done or
            // cancel on it, or until the thread is interrupted.
            delegate.await();
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }

        }

        /**
         * When there is both an article and a target id, the view is looked up by id and must
         * implement IOverlayActionTarget. A found view that does not yields null, with no fallback
         * to the sender. With no article or no target id, the sender acts on itself if it can.
         */
        private IOverlayActionTarget resolveTarget() {
            if (_sender.getArticle() != null && _action.target != null) {
                View target = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (target instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) target;
                }
            } else {
                if (_sender instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) _sender;
                }
            }
            return null;

        }
    }

    /**
     * Lets a target release the waiting task either normally through done or with a cancel.
     */
    private static final class ActionTaskDelegatesBlocking implements ActionTaskDelegate {

        private volatile boolean _canceled = false;

        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            // Releases the waiting task without cancelling it. Further calls have no effect,
            // because the latch is already at zero.
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                // The flag is set before the latch opens, so a thread released by this cancel
                // reads true in isCanceled.
                _canceled = true;
                _flag.countDown();
            }

        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }

    }

    /**
     * Used for top-level actions. It ignores every signal, so callers never wait and never see a
     * cancel.
     */
    private static final class ActionTaskDelegatesNonBlocking implements ActionTaskDelegate {

        @Override
        public void done() {
            // nop
        }

        @Override
        public void await() {
            // nop
        }

        @Override
        public void cancel() {
            // nop

        }

        @Override
        public boolean isCanceled() {
            return false;
        }

    }

    /**
     * Adds to the target's execution callbacks the waiting and cancel check that SimpleActionTask
     * performs after executeAction.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }

}
