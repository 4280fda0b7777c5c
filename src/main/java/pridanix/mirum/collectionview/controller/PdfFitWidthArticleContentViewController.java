package pridanix.mirum.collectionview.controller;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.ScrollView2D;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;

/**
 * View controller for PDF articles that are not fit-to-screen: the pages are scaled to the width
 * of the screen and scroll freely (no snapping to pages), so a tall page reads from top to
 * bottom.
 */
public class PdfFitWidthArticleContentViewController extends FixedLayoutArticleContentViewController {

    public PdfFitWidthArticleContentViewController(CollectionContext context, CollectionElement collectionElement,
                                                   int windowIndex, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, collectionElement, windowIndex, windowIndex == 0, signalFactory, collectionEvents, articleEvents);
    }

    @Override
    protected float computeScale(Dimension maxDimensions) {
        float scale = (float) maxDimensions.width / getPageWidth();
        DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s fits the width %d at scale %f", _article.getId(), maxDimensions.width, scale);
        return scale;
    }

    @Override
    protected ScrollView2D.SnappingType getSnappingType() {
        return ScrollView2D.SnappingType.NONE;
    }
}
