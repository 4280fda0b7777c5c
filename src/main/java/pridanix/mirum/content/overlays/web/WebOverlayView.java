/*
 * Displays a WebviewOverlay's web content inside an article. The constructor copies the overlay's
 * URI, display and touch settings into the DpsAbstractWebView fields, builds a lifecycle delegate
 * from the injected factory, and then finishes base-class setup. setScalingFactor resizes the
 * inner web view as the parent zooms: it scales the view by the zoom ratio and shrinks its layout
 * size by the same ratio. _origWidth and _origHeight hold the first usable layout size across
 * calls.
 */
package pridanix.mirum.content.overlays.web;

import pridanix.mirum.analytics.OverlayTracker;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.WebviewOverlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.IScalableContent;
import pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory;
import pridanix.mirum.content.overlays.IOverlayView;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.webview.DpsAbstractWebView;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import javax.inject.Inject;

/**
 * View to display an overlay's web content.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {

	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	private float _localScalingFactor;
	private int _origHeight;
	private int _origWidth;
	private final WebviewOverlay _overlay;
	private final OverlayTracker _tracker;

	public WebOverlayView(final CollectionContext context,
			final CollectionElement collectionElement, final Article article,
			final WebviewOverlay overlay, final SignalFactory signalFactory,
			final ThreadUtils threadUtils) {
		super(context, collectionElement, article, overlay.id, article.isMigrated());
		_overlay = overlay;
		// The tracker gets the collection element from the context, not the collectionElement
		// parameter.
		_tracker = new OverlayTracker(_overlay, article, context.getCollectionElement());
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;

		// this web view's touch event handling policy
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		// Needs _contentLifecycleDelegateFactory to be set by the time the constructor gets here;
		// if it is null, this call throws a NullPointerException.
		_lifecycleDelegate = _contentLifecycleDelegateFactory
				.createWebOverlayLifecycleDelegate(this, overlay.autoStart,
						overlay.autoStartDelay, _context, _backgroundExecutor,
						signalFactory, threadUtils);

		// Runs only after _uri, the display flags and _lifecycleDelegate have been assigned.
		// Moving it earlier would run it before they hold the overlay's values.
		this.postConstructInitialize();

		// Leaves the web view's existing content description alone when the overlay gives none.
		if (_overlay.contentDescriptionForAutomation != null) {
			_dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		// Scale from the top left corner
		_dpsCordovaWebView.getView().setPivotX(0);
		_dpsCordovaWebView.getView().setPivotY(0);
	}

	public WebviewOverlay getArticleOverlay() {
		return _overlay;
	}

	@Override
	public void unloadContent() {
		super.unloadContent();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return (Article) _contentElement;
	}

	@Override
	public void setScalingFactor(final float anchorScalingFactor,
			final float currentScalingFactor, final Rect parentViewport,
			final boolean onScaleEnd) {
		final float prevScaleFactor = _localScalingFactor;

		// Ratio of the current zoom to the anchor zoom. For example, anchor 2 and current 3 give
		// 1.5.
		_localScalingFactor = currentScalingFactor / anchorScalingFactor;

		// Only do UI work if the scaling factor has changed
		if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
			final View webView = _dpsCordovaWebView.getView();
			webView.setScaleX(_localScalingFactor);
			webView.setScaleY(_localScalingFactor);

			if (webView.getLayoutParams() != null) {
				// A stored value below 1 (including the initial 0) counts as not yet captured, so
				// it is read again from the layout params on each call.
				if (_origHeight <1) {
					_origHeight = webView.getLayoutParams().height;
				}
				if (_origWidth <1) {
					_origWidth = webView.getLayoutParams().width;
				}
				// Divides by the scale so the drawn size stays the same. At scale 1.5, a 600 px
				// height becomes round(600 / 1.5) = 400, which is drawn as 600.
				webView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				webView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}

	/**
	 * Does nothing; scaling is handled entirely in setScalingFactor.
	 */
	@Override
	public void setViewportWhenScaled(final Rect parentViewport, final boolean viewInMotion) {

	}
	
	public OverlayTracker getTracker() {
		return _tracker;
	}
}
