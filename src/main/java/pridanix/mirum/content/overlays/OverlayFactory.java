/*
 * Turns an article overlay model into the matching overlay view, chosen by its runtime type, and
 * hands each view the injected collaborators it needs. Image overlays can be wrapped in a
 * crossfade view that combines a thumbnail, the full rendition and, for PDF assets, a viewport
 * rendition. Hyperlink overlays are rebuilt as a new ButtonOverlay with a click binding, so they
 * are shown by the button view. Multi-state overlays get this factory passed in so they can call
 * back into createStateView, and audio overlay code can get notification views and builders here.
 * Unsupported types, image overlays without an asset and hyperlinks without bounds give null.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.articlemodel.ButtonOverlay;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.HyperlinkOverlay;
import pridanix.mirum.articlemodel.ImageOverlay;
import pridanix.mirum.articlemodel.ImagePanOverlay;
import pridanix.mirum.articlemodel.ImageSequenceOverlay;
import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.OpenLinkAction;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.RasterAsset;
import pridanix.mirum.articlemodel.ScrollableFrameOverlay;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.articlemodel.WebviewOverlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.collectionview.model.VideoOverlayViewModel;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.content.overlays.web.WebOverlayView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.BitmapUtils;
import pridanix.mirum.utils.MediaUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating overlay views.
 */
@Singleton
public class OverlayFactory
{
    /**
     * Set by injection, so they are only usable once the injector has filled this singleton; each
     * method passes them on to the view constructors.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;

    /**
     * Creates the view matching the overlay's type.
     * @return the overlay view, or null if the overlay type is not supported
     */
    public IOverlayView contentForOverlay(CollectionContext context, CollectionElement element, Article article, Overlay overlay, float renditionScale, IOverlayDataStore dataStore)
    {
        // The type checks run top to bottom and the first match wins, so an overlay matching more
        // than one of these types gets the earlier view; any other type, and a null overlay
        // (instanceof is false for null), returns null. The video branch does not read the overlay
        // itself but asks the context for a view model and casts it to VideoOverlayViewModel.
        return overlay instanceof ImageOverlay ? contentForImageOverlay(context, element, article, (ImageOverlay)overlay, renditionScale)
                : overlay instanceof HyperlinkOverlay ? contentForHyperlinkOverlay(context, element, article, (HyperlinkOverlay)overlay, dataStore)
                        : overlay instanceof MultiStateOverlay ? new MultiStateOverlayView(context, element, article, (MultiStateOverlay)overlay, dataStore, this
                                                                ,new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils)
                                : overlay instanceof ButtonOverlay ? contentForButtonOverlay(context, element, article, (ButtonOverlay)overlay, dataStore)
                                        : overlay instanceof WebviewOverlay ? new WebOverlayView(context, element, article, (WebviewOverlay)overlay, _signalFactory, _threadUtils)
                                                : overlay instanceof VideoOverlay ? new VideoOverlayView(context, element, article, (VideoOverlayViewModel)context.getOverlay(overlay, article, context.getCollectionElement()), _signalFactory)
                                                        : overlay instanceof ScrollableFrameOverlay ? new ScrollableFrameOverlayView(context, element, article, (ScrollableFrameOverlay)overlay, renditionScale, _signalFactory)
                                                                : overlay instanceof ImageSequenceOverlay ? new ImageSequenceOverlayView(context, element, article, (ImageSequenceOverlay)overlay, _bitmapUtils)
                                                                        : overlay instanceof ImagePanOverlay ? new ImagePanOverlayView(context, element, article, (ImagePanOverlay)overlay, renditionScale, _signalFactory)
                                                                                : overlay instanceof AudioOverlay ? new AudioOverlayView(context, element, article, (AudioOverlay)overlay, _executor, _threadUtils,
                                                                                        _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory)
                                                                                        : null;
    }

    /**
     * Returns null when the asset is missing; otherwise builds the full view and, when a thumbnail
     * or PDF viewport view also exists, returns a crossfade view around them instead.
     */
    private IOverlayView contentForImageOverlay(CollectionContext context, CollectionElement element, Article article, ImageOverlay overlay, float renditionScale)
    {
        IOverlayView overlayView;

        if (overlay.asset == null)
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
            overlayView = null;
        }
        else
        {
            // PDF assets turn off the fade, and the same flag is given to every view built below,
            // including the thumbnail.
            boolean shouldUseFade = !(overlay.asset instanceof PdfAsset);

            ImageOverlayView thumbnail = null;
            if (overlay.thumbnail != null)
            {
                // The thumbnail always goes through the generic asset renderer, even when the main
                // asset is a PDF, and loads at the OVERLAY_BACKGROUND content type so it can be
                // ranked apart from the full image.
                thumbnail = new ImageOverlayView(context, element, article, overlay, overlay.thumbnail, _rendererFactory.rendererForAsset(article, overlay.thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND, renditionScale, _signalFactory, shouldUseFade);
            }

            IOverlayView full;
            if (overlay.asset instanceof PdfAsset)
            {
                // The PDF renderer is asked for here with false and again below with true, giving
                // two renderers for one asset that load at different content types.
                full = new ImageOverlayView(context, element, article, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, false, null), LoadPriority.ContentType.OVERLAY, renditionScale, _signalFactory, shouldUseFade); // pdf
            }
            else
            {
                full = new ImageOverlayView(context, element, article, overlay, overlay.asset, _rendererFactory.rendererForAsset(article, overlay.asset), LoadPriority.ContentType.OVERLAY, renditionScale, _signalFactory, shouldUseFade);
            }

            // PDF assets also get a viewport rendition
            ImageOverlayView pdfHack = null;
            if (overlay.asset instanceof PdfAsset)
            {
                // Loaded at the OVERLAY_VIEWPORT content type; it is only built for PDF assets, so
                // for raster assets this stays null.
                pdfHack = new ImageOverlayView(context, element, article, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, null)
                        , LoadPriority.ContentType.OVERLAY_VIEWPORT, renditionScale, _signalFactory, shouldUseFade);
            }

            // Example: a raster asset with no thumbnail leaves both views null, so the full view
            // is returned directly; a PDF asset always has a viewport view and so is always
            // wrapped, with the thumbnail passed as null when there is none.
            overlayView = (thumbnail != null || pdfHack != null) ? new CrossfadeOverlayView(context.getActivity()
                    , LoadPriority.ContentType.OVERLAY, thumbnail, full, pdfHack, _signalFactory, element, article, overlay, -1) : full;
            // The description goes on the returned view, which is the crossfade wrapper when one
            // was built, not the inner full view.
            if (overlay.contentDescriptionForAutomation != null)
            {
                overlayView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }
        return overlayView;
    }

    /**
     * Needs bounds because they size both the button and its state images; without them no view is
     * made and null is returned.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, CollectionElement element, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore)
    {
        ButtonOverlayView contentView;
        if (overlay.bounds == null)
        {
            contentView = null;
        }
        else
        {
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.bounds = overlay.bounds;

            // The URI text is used only when no description was given. Example: uri set and
            // description null gives the URI string; when a description is set, it is copied even
            // if uri is set; when both are null, the description stays null.
            if (overlay.uri != null && overlay.contentDescriptionForAutomation == null)
            {
                buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
            }
            else
            {
                buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
            }

            // A single click binding opens the overlay's URI, carrying over its
            // navigation-confirmation and open-in-application flags unchanged.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation
                                                        , overlay.openInApplication);
            binding.action = action;
            buttonOverlay.bindings.add(binding);
            if (overlay.upStateAssetUri != null)
            {
                // Each state image is declared with the overlay bounds' width and height, so the
                // image takes the size of the button area.
                Asset normalAsset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
                buttonOverlay.normalAsset = normalAsset;
            }
            if (overlay.downStateAssetUri != null)
            {
                Asset downAsset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
                buttonOverlay.downAsset = downAsset;
            }

            // Handing the synthetic overlay to the button path means hyperlinks get the same
            // rendering, bindings and data-store handling as real button overlays.
            contentView = contentForButtonOverlay(context, element, article, buttonOverlay, dataStore);
        }

        return contentView;
    }

    private ButtonOverlayView contentForButtonOverlay(CollectionContext context, CollectionElement element, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore)
    {
        ButtonOverlayView contentView = new ButtonOverlayView(context, element, article, overlay, dataStore, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);

        return contentView;
    }

    /**
     * Package-private because multi-state overlay views receive this factory and call back here to
     * build the view for each of their states.
     */
    StateView createStateView(CollectionContext context, CollectionElement element, Article article, MultiStateOverlay.State state, float renditionScale, IOverlayDataStore dataStore)
    {
        return new StateView(context, element, article, state, renditionScale, dataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
    }

    /**
     * Builds a new RemoteViews from the application context's package name and the audio
     * notification layout on every call, so callers do not share one instance.
     */
    RemoteViews getViewForAudioNotification()
    {
        RemoteViews view =
         new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);

        return view;
    }

    /**
     * Returns a fresh builder for the given context on each call, with nothing set yet; the caller
     * fills in its content.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        return builder;
    }
}
