/*
 * Draws a PDF page, or a rectangle of it, to a reference-counted bitmap through the PdfLibrary
 * from PdfManager, on the caller's thread. Setters on other threads store the scales and viewport
 * under the object's lock. render copies them under that same lock, then turns them into a pixel
 * patch and a scaled page size. It clips the patch to the page, renders, and wraps the bitmap
 * through BitmapFactory. The asset's hyperlinks are read on the first render and kept on the
 * asset.
 */
package pridanix.mirum.content;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.model.Article;
import pridanix.mirum.pdf.PdfLibrary;
import pridanix.mirum.pdf.PdfManager;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.PdfUtils;
import pridanix.mirum.utils.concurrent.PrioritizedTaskScheduler;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Renders a PDF page, or a region of it, through the PdfLibrary. The page is addressed in the units
 * of the asset's size. A plain renderer draws the whole region at the anchor scale; a scalable one
 * draws at the current scale, only the viewport when one is set, for sharp zoomed-in content.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    private final Article _article;
    private final PdfAsset _asset;
    private final PdfManager _pdfManager;
    private final boolean _isScalable;
    /**
     * Copied, or built from the asset size, so later changes to the caller's Rect do not move the
     * region.
     */
    private final Rect _subPageRegion;
    private final ThreadUtils _threadUtils;
    private final BitmapFactory _bitmapFactory;
    private final FileUtils _fileUtils;

    /**
     * Both scales stay 1.0 until setScalingFactor is called.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    /**
     * Null means no viewport; then a scalable renderer draws the whole region.
     */
    private Rect _viewport = null;

    /**
     * @param subPageRegion the part of the page to render in asset units, or null for the whole page
     */
    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
                            PdfManager pdfManager, boolean isScalable, Rect subPageRegion, ThreadUtils threadUtils,
                            BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);
        _article = article;
        _asset = asset;
        _pdfManager = pdfManager;
        _isScalable = isScalable;
        _subPageRegion = subPageRegion != null ? new Rect(subPageRegion) : new Rect(0, 0, asset.size.width, asset.size.height);
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
    }

    /**
     * @return the rendered part of the page, in asset units
     */
    public Rect getSubPageRegion() {
        return _subPageRegion;
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError {
        // Only logged; rendering still goes on, and on the main thread it blocks.
        if (_threadUtils.isMainThread()) {
            DpsLog.w(DpsLogCategory.RENDERER, "PdfAssetRenderer.render on the main thread: %s", this);
        }

        float scale;
        Rect patch;
        // The three fields are read under the lock that the synchronized setters use, so one
        // render sees one consistent set of values.
        synchronized (this) {
            if (_isScalable && _viewport != null) {
                // An empty viewport means nothing shows, so no bitmap is made.
                if (_viewport.isEmpty()) {
                    return null;
                }
                // The viewport is in the coordinates of the region laid out at the anchor scale.
                scale = _scalingFactor;
                // Turns viewport units (anchor scale) into page pixels. Example: scale 2, anchor
                // 0.5 gives toPage 4; region left 100 and viewport left 50 give a patch left of
                // 100*2 + 50*4 = 400.
                float toPage = scale / _anchorScalingFactor;
                patch = new Rect(Math.round(_subPageRegion.left * scale + _viewport.left * toPage),
                        Math.round(_subPageRegion.top * scale + _viewport.top * toPage),
                        Math.round(_subPageRegion.left * scale + _viewport.right * toPage),
                        Math.round(_subPageRegion.top * scale + _viewport.bottom * toPage));
            } else {
                // The whole region; a scalable renderer draws it at the current scale.
                scale = Math.min(_isScalable ? _scalingFactor : _anchorScalingFactor, PdfUtils.calculateMaxAnchorScalingFactor(_asset));
                // The whole-region scale is capped by calculateMaxAnchorScalingFactor; the
                // viewport branch uses _scalingFactor uncapped.
                patch = new Rect(Math.round(_subPageRegion.left * scale), Math.round(_subPageRegion.top * scale),
                        Math.round(_subPageRegion.right * scale), Math.round(_subPageRegion.bottom * scale));
            }
        }

        // The library takes the full page size at the chosen scale and draws only the patch out of
        // it.
        Dimension pageSize = new Dimension(Math.round(_asset.size.width * scale), Math.round(_asset.size.height * scale));
        // intersect clips patch in place; a patch wholly off the page gives null.
        if (!patch.intersect(0, 0, pageSize.width, pageSize.height)) {
            return null;
        }

        // Thread.interrupted also clears the flag; a cancelled task stops here before the costly
        // native render.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        final String path = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        final PdfLibrary library = _pdfManager.getPdfLibrary();
        try {
            if (_asset.hyperLinks == null) {
                // Filled once per asset; later renders, on any renderer of that asset, skip the
                // lookup.
                _asset.hyperLinks = library.getPageLinks(path, _asset.pageIndex, _asset.size);
            }
            Bitmap bitmap = library.renderPage(path, _asset.pageIndex, pageSize, patch);
            RefCountedBitmap result = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(bitmap);
            // The library's bitmap is recycled once handed to the factory; the caller gets only
            // the RefCountedBitmap.
            bitmap.recycle();
            return result;
        } catch (IOException e) {
            // IOException is wrapped so callers see one failure type for every render failure.
            throw new ExecutionException(e);
        }
    }

    @Override
    public boolean isViewportScalable() {
        return _isScalable;
    }

    @Override
    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
    }

    @Override
    public synchronized void setViewport(Rect viewport) {
        _viewport = viewport != null ? new Rect(viewport) : null;
    }

    @Override
    public synchronized Rect getViewport() {
        // A copy, so callers cannot change the renderer's viewport outside the lock.
        return _viewport != null ? new Rect(_viewport) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", article:" + (_article != null ? _article.getName() : null) + ", uri:" + _asset.uri
                + "#" + _asset.pageIndex + (_isScalable ? ", viewport:" + _viewport : "");
    }
}
