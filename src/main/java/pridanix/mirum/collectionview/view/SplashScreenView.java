/*
 * Shows a splash overlay whose children come from a layout and are looked up by postConstruct,
 * which has to run before any setter. setOperation hands the running operation to the progress
 * wheel and listens for its state changes, and it maps each state to an optional status line.
 * setThrowable replaces the progress with an error text. hide first detaches the operation and
 * then either removes the view at once or fades it in two stages. show cancels those fades and
 * restores full opacity so the same view can be shown again.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.ViewerException;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.glide.DpsGlideUrl;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DynamicSizedImageHref;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

/**
 * Covers an entity while it is updated, downloaded or rendered: title, author, thumbnail, a
 * progress wheel bound to the running operation, and an error message when it fails.
 */
public class SplashScreenView extends RelativeLayout {

    public enum AnimationType {
        /** Removed at once. */
        IMMEDIATE,
        /** The progress and status fade out first, then the whole splash fades and is hidden. */
        TWO_STAGE_FADE_AND_HIDE
    }

    /**
     * Length of each fade stage, so a two-stage hide takes about 500 ms.
     */
    private static final long FADE_DURATION_MS = 250;

    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    private TextView _title;
    private TextView _author;
    private ImageView _thumbnail;
    private OperationProgressWheel _progressWheel;
    private TextView _message;

    private Operation<OperationProgress> _operation;
    private Map<OperationState, String> _stateText;

    /**
     * Views are touched only on the UI thread, and a change from an operation that has since been
     * replaced is dropped by the identity check.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (operation == _operation) {
                        showStateText(operation.getState());
                    }
                }
            });
        }
    };

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Injects the services and looks up the children of view_splash_screen.
     */
    public void postConstruct() {
        // Fills the service fields that setThumbnail and the state handler use.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _title = (TextView) findViewById(R.id.splash_title);
        _author = (TextView) findViewById(R.id.splash_author);
        _thumbnail = (ImageView) findViewById(R.id.splash_thumbnail);
        _progressWheel = (OperationProgressWheel) findViewById(R.id.splash_progress);
        _message = (TextView) findViewById(R.id.splash_message);
        _message.setVisibility(GONE);
    }

    public void setTitle(String title) {
        _title.setText(title);
    }

    public void setAuthor(String author) {
        _author.setText(author);
        // A null or empty author removes the line from the layout instead of leaving a blank gap.
        _author.setVisibility(author == null || author.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Loads the element's thumbnail at the size of the thumbnail view, once it is laid out.
     */
    public void setThumbnail(final ContentElement<?> element, final DynamicSizedImageHref href) {
        if (element == null || href == null || href.getDefaultHref() == null) {
            _thumbnail.setVisibility(GONE);
            return;
        }
        _thumbnail.setVisibility(VISIBLE);
        // Posting waits until the thumbnail view is laid out so its real size can be read; a size
        // still at 0 becomes 1 through the max.
        post(new Runnable() {
            @Override
            public void run() {
                final int width = Math.max(1, _thumbnail.getWidth());
                final int height = Math.max(1, _thumbnail.getHeight());
                // The delivery URL is built on the background executor, and only the Glide load
                // returns to the UI thread.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String url = _settingsService.createDeliveryUrl(element.getSelfHref(),
                                    href.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Context context = getContext();
                                    // A context that is not an activity is always loaded into; an
                                    // activity that is already destroyed is skipped.
                                    if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                                        Glide.with(context).load(new DpsGlideUrl(element, url, null)).centerCrop().into(_thumbnail);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failed URL leaves the thumbnail visible but empty.
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to build the splash thumbnail url");
                        }
                    }
                });
            }
        });
    }

    public void setProgressVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the wheel's space, so the other children do not shift.
        _progressWheel.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Binds the progress wheel (and, when stateText is given, the status line) to the operation.
     */
    public void setOperation(Operation<OperationProgress> operation, Map<OperationState, String> stateText) {
        if (_operation != null) {
            // The handler is removed from the previous operation first, so that operation no
            // longer updates this view.
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
        _operation = operation;
        _stateText = stateText;
        _progressWheel.setOperation(operation);
        if (operation != null) {
            // A new operation makes the wheel visible again, even after setThrowable hid it.
            setProgressVisible(true);
            operation.getStateChangeSignal().add(_stateChangeHandler);
            // Shows the current state at once instead of waiting for the next change.
            showStateText(operation.getState());
        }
    }

    private void showStateText(OperationState state) {
        String text = _stateText != null ? _stateText.get(state) : null;
        if (text != null) {
            _message.setText(text);
            _message.setVisibility(VISIBLE);
        } else if (state != OperationState.FAILED) {
            _message.setVisibility(GONE);
        }
    }

    /**
     * Shows why the operation failed in place of the progress.
     */
    public void setThrowable(Throwable throwable) {
        // Only a ViewerException supplies its own user-facing message; any other throwable shows
        // the generic download failure string.
        String message = throwable instanceof ViewerException
                ? ((ViewerException) throwable).getUserFacingErrorMessage()
                : getResources().getString(R.string.download_failed);
        _progressWheel.setVisibility(INVISIBLE);
        _message.setText(message);
        _message.setVisibility(VISIBLE);
    }

    /**
     * Hides the splash and detaches it from the operation; onHidden runs once it is gone.
     */
    public void hide(AnimationType type, final Runnable onHidden) {
        // Detaching first stops state changes from updating the text during the fade.
        setOperation(null, null);
        // A splash that is not visible has nothing to fade, so it is hidden and onHidden runs
        // synchronously.
        if (type == AnimationType.IMMEDIATE || getVisibility() != VISIBLE) {
            setVisibility(GONE);
            if (onHidden != null) {
                onHidden.run();
            }
            return;
        }
        // In the first stage the wheel and the message fade together, and the message's end action
        // starts the second stage, which fades the whole splash.
        _progressWheel.animate().alpha(0f).setDuration(FADE_DURATION_MS);
        _message.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Alphas are restored after hiding, so a later show starts fully opaque.
                        setVisibility(GONE);
                        setAlpha(1f);
                        _progressWheel.setAlpha(1f);
                        _message.setAlpha(1f);
                        if (onHidden != null) {
                            onHidden.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Makes the splash visible again after a hide.
     */
    public void show() {
        // Cancelling also drops the end actions of a hide still in progress, so that hide cannot
        // set GONE or run onHidden afterwards.
        animate().cancel();
        _progressWheel.animate().cancel();
        _message.animate().cancel();
        _progressWheel.setAlpha(1f);
        _message.setAlpha(1f);
        setAlpha(1f);
        setVisibility(VISIBLE);
    }
}
