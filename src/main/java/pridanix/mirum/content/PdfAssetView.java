/*
 * Shows one PDF page, or a sub-region of it, and turns the page's hyperlinks into tappable areas.
 * When the first bitmap is posted, the page's links are clipped to the renderer's sub-page region,
 * shifted into region coordinates and copied into a list held by the view. Each change of scaling
 * factor recomputes a scaled rectangle for every link in that list. A confirmed single tap is
 * tested against those scaled rectangles and sends external or internal links to the navigation
 * controller. When a preference enables it, link outlines are drawn into each bitmap before it is
 * posted.
 */
package pridanix.mirum.content;

import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.gesture.HasOnDoubleTapListener;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.image.RefCountedPdfBitmap;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.PreferencesService;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * PdfAssetView is an AssetView class for pdf asset, it supports pdf
 * hyperlinks.
 *
 */

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener{

    @Inject
    PreferencesService _preferencesService;

    /**
     * Kept with its PdfAsset type so the page's hyperLinks array can be read.
     */
    private final PdfAsset _pdfAsset;
    /**
     * A private copy of the renderer's region in page coordinates; link rectangles are clipped to
     * it and offset by its top-left corner.
     */
    private final RectF _subPageRegion;
    /**
     * Read once from preferences with a default of false, so link outlines are drawn only when the
     * preference is set.
     */
    private final boolean _hyperlinkOutlinerEnabled;

    /**
     * Cleared on the first postBitmap, so links are fetched once per view however many bitmaps
     * follow.
     */
    private boolean _firstPostBitmap = true;
    /**
     * Stays null until the first postBitmap finds links on the asset; each entry is a copy whose
     * rect is region-relative and unscaled, and whose scaledRect is filled by updateHyperLinks.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    public PdfAssetView(CollectionContext context, PdfAsset asset, PdfAssetRenderer renderer,
            LoadPriority.ContentType contentType, float anchorScale, float scalingFactorAdjuster, SignalFactory signalFactory) {
        super(context, asset, renderer, contentType, anchorScale, scalingFactorAdjuster, signalFactory);
        _pdfAsset = asset;
        _subPageRegion = new RectF(renderer.getSubPageRegion());
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    /**
     * One listener object serves as both the gesture listener and the double-tap listener through
     * the two getters below.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed is called only if no double tap happens.
            boolean consumeEvent = false;
            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
                // get the offset of the view based on screen.
                int[] currentLocation = new int[2];
                getLocationOnScreen(currentLocation);

                // get the touch point based on the asset.
                PointF point = new PointF();
                // Raw coordinates are relative to the screen, so subtracting the view's screen
                // position gives view-local coordinates, the same space as scaledRect; a raw tap
                // at (500, 300) on a view at (100, 50) becomes (400, 250).
                point.x = e.getRawX() - currentLocation[0];
                point.y = e.getRawY() - currentLocation[1];

                // The loop does not stop at the first hit, so when link rectangles overlap, every
                // link that contains the point is handled.
                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
                    LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                    // Links with no scaled rectangle cannot be hit.
                    if (link.scaledRect != null && link.scaledRect.contains(point.x, point.y)) {
                        if (link instanceof LinkInfoExternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal) link).url);
                            Uri uri = Uri.parse(((LinkInfoExternal) link).url);
                            _context.getNavigationController().handleUri(null, uri, true);
                            consumeEvent = true;
                        } else if (link instanceof LinkInfoInternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal) link).pageNumber);
                            String uriStr = "navto://relative/current#" + Integer.toString(((LinkInfoInternal) link).pageNumber);
                            _context.getNavigationController().handleNavToUri(Uri.parse(uriStr));
                            consumeEvent = true;
                        } else if (link instanceof LinkInfoRemote) {
                            // we don't handle remote hyperlinks.
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ((LinkInfoRemote) link).fileSpec, ((LinkInfoRemote) link).pageNumber);
                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + link.toString());
                        }
                    }
                }
            }
            // True only when an external or internal link was hit; remote and unknown links alone
            // leave the tap unconsumed.
            return consumeEvent;
        }
    };

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor, final Rect viewport,
            final boolean onScaleEnd) {
        // The superclass runs first, so the link rectangles are rescaled from whatever
        // _scalingFactor holds after that call; hit-testing and outlines then match the new scale.
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
        updateHyperLinks();
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap contentBitmap) {
        // The links are fetched inside this synchronized method, so concurrent posts cannot both
        // run the fetch.
        if(_firstPostBitmap) {
            _firstPostBitmap = false;
            fetchAndUpdateHyperLinks();
        }

        // The bitmap must be a RefCountedPdfBitmap, or the cast throws.
        RefCountedPdfBitmap bitmap = (RefCountedPdfBitmap)contentBitmap;
        // The outlines are drawn into the bitmap before it is handed on, so they appear in the
        // posted image.
        if (_hyperlinkOutlinerEnabled) outlinePdfHyperlink(bitmap);
        super.postBitmap(bitmap);
    }

    private void fetchAndUpdateHyperLinks() {
        // With no asset or no links the list stays null, and every method that reads it returns
        // early.
        if (_pdfAsset == null || _pdfAsset.hyperLinks == null) {
            return;
        }
        _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();

        LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
        // all hyperLinksInPage are based on the actual pdf page,
        // which is not sub-pageregion.
        // we only handle hyperLinks inside the sub-pageregion, then update their rect.
        for (int i = 0; i < hyperLinksInPage.length; i++) {
            LinkInfo link = hyperLinksInPage[i];
            // the hyper link's rect will be clipped to the sub-pageregion.
            // if the intersect is empty, we drop the link.
            RectF rect = new RectF(link.rect);
            // RectF.intersect clips rect in place and returns false when the rectangles do not
            // overlap; a link at (50,50)-(150,100) in a region at (100,0)-(300,200) is clipped to
            // (100,50)-(150,100).
            if (!rect.intersect(_subPageRegion)) {
                continue;
            }

            // adjust the rect's upper left corner based on the sub-pageregion's upper left corner.
            rect.offset(-_subPageRegion.left, -_subPageRegion.top);
            // A copy is stored, so the asset's own links keep their page coordinates.
            _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(link, rect));
        }
        // Scales the new list at once, so taps work before any further change of scale.
        updateHyperLinks();
    }

    private void updateHyperLinks() {
        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
            return;
        }

        // we need to update every time the _scalingFactor changed.
        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
            LinkInfo link = _hyperLinksInSubPageRegion.get(i);
            RectF origRect = link.rect;
            // Each call scales the unscaled rect, so factors do not compound; (0,50)-(50,100) at
            // factor 2 becomes (0,100)-(100,200).
            RectF adjRect = new RectF(origRect.left * _scalingFactor, origRect.top * _scalingFactor,
                    origRect.right * _scalingFactor, origRect.bottom * _scalingFactor);
            link.scaledRect = adjRect;
        }
    }

    private void outlinePdfHyperlink(RefCountedPdfBitmap bitmap) {

        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
            return;
        }

        if (bitmap == null) {
            return;
        }
        Bitmap b = bitmap.getBitmap();
        // The canvas draws directly onto the bitmap's pixels, which Android allows only for a
        // mutable bitmap.
        Canvas c = new Canvas(b);
        // draw a rectangle for each hyper link region based on the current sub-pageregion.
        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
            LinkInfo link = _hyperLinksInSubPageRegion.get(i);
            if (link.scaledRect != null) {
                // Each outline is a 2-pixel blue stroke that leaves the inside of the link
                // unfilled.
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);

                c.drawRect(link.scaledRect.left, link.scaledRect.top,
                        link.scaledRect.right, link.scaledRect.bottom, paint);
            }
        }
    }

    /**
     * Builds a new link of the same subtype that carries the given rectangle and keeps the target
     * data; for any other subtype it logs an error and returns null.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo link, RectF rect) {
        LinkInfo result = null;

        if (link instanceof LinkInfoExternal) {
            result = new LinkInfoExternal(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoExternal)link).url);
        } else if (link instanceof LinkInfoInternal) {
            result = new LinkInfoInternal(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoInternal)link).pageNumber);
        } else if (link instanceof LinkInfoRemote) {
            result = new LinkInfoRemote(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoRemote)link).fileSpec, ((LinkInfoRemote)link).pageNumber, ((LinkInfoRemote)link).newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }
        return result;
    }
}
