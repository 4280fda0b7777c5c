/*
 * Sends analytics events for one overlay shown in an article within a collection. The constructor
 * injects the shared tracker from the application graph, then builds overlay, article and
 * collection metrics once. Each track method reads those metrics as maps and passes them, with an
 * event name, to the tracker, so events always describe the objects given at construction.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.metrics.ArticleMetrics;
import pridanix.mirum.analytics.metrics.CollectionMetrics;
import pridanix.mirum.analytics.metrics.OverlayMetrics;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;

import javax.inject.Inject;

public class OverlayTracker
{
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;

    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {

        // Injection runs first so that _tracker is set before any track method can run; the
        // injection adapter fills it from the graph's AnalyticsTracker binding.
        MainApplication
                .getApplication()
                .getApplicationGraph()
                .inject(this);

        _overlay = overlay;
        _article = article;

        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }

    public void trackView()
    {
    }

    /**
     * The event name is the same either way; isAutoplay only selects which engagement map,
     * auto-play or user-initiated, is sent between the article and collection maps.
     */
    public void trackStart(boolean isAutoplay)
    {
        if (isAutoplay) {
            _tracker.trackAction( "OverlayStart",
                                 _overlayMetrics.getMapForObject(),
                                 _articleMetrics.getMapForObject(),
                                 OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                                 _collectionMetrics.getMapForObject() );
        } else {
            _tracker.trackAction( "OverlayStart",
                                 _overlayMetrics.getMapForObject(),
                                 _articleMetrics.getMapForObject(),
                                 OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                                 _collectionMetrics.getMapForObject() );
        }
    }

    /**
     * Sends the stop event with the same context maps as the start event, but with no engagement
     * map.
     */
    public void trackStop() {
        _tracker.trackAction("OverlayStop",
                             _overlayMetrics.getMapForObject(),
                             _articleMetrics.getMapForObject(),
                             _collectionMetrics.getMapForObject() );
    }

    /**
     * Passes url and destination straight through, together with the same three context maps the
     * start and stop events use.
     */
    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination)
    {
        _tracker.trackURLClick( url, urlDestination, _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject() );
    }
}
