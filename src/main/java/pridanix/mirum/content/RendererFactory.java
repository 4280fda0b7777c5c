/*
 * Singleton factory that picks a renderer by asset type and supplies it with injected services.
 * PDF renderers all share one prioritized scheduler and raster renderers share another, and both
 * schedulers are built over the same BackgroundExecutor. The injected fields are set only after
 * the constructor returns, so they are usable from the renderer methods but not during
 * construction.
 */
package pridanix.mirum.content;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.RasterAsset;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.model.Article;
import pridanix.mirum.pdf.PdfLibrary;
import pridanix.mirum.pdf.PdfManager;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.PrioritizedTaskScheduler;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

    /**
     * These four are set by field injection after construction and are passed into every renderer
     * this factory builds.
     */
    @Inject FileUtils _fileUtils;
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;

    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Each scheduler is created once and shared by every renderer of its kind, so PDF work and
        // raster work are queued separately.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * PdfAsset is checked first; any other type throws IllegalArgumentException, and a null asset
     * fails at asset.getClass() with a NullPointerException.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer = null;
        if(asset instanceof PdfAsset) {
            // The generic path always builds a non-scalable PDF renderer for the whole page, with
            // no sub-page region.
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            // Only PDF renderers are given the asset's declared size here.
            renderer.setContentDeclaredSize(asset.size);
        } else if(asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Lets the caller choose scalability and a sub-page region, while the renderer still uses the
     * shared PDF scheduler.
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset pdfAsset, final boolean isScalable, final Rect subPageRegion) {
        AbstractRenderer renderer = null;

        renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, isScalable, subPageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);

        return renderer;
    }

    /**
     * Delegates the logging to the PDF library held by the PdfManager.
     */
    public void logResourceInformation(){
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }
}
