/*
 * Turns article interactions (scroll, click, view, preview, share and impression) into
 * AnalyticsTracker calls. Each method builds fresh metric objects for the content and merges them
 * with two pieces of shared state: the collection data from CollectionEvents and the referral data
 * in ReferralMetrics. Scroll and click overwrite the referral first, so the event they send
 * already carries the new gesture; view, impression and preview reuse whatever referral was set
 * last. Scroll, click, view and impression go through trackArticleEvent, which picks ad or article
 * metrics and adds search data for search collections. It then sends a state for views and an
 * action otherwise.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.AdMetrics;
import pridanix.mirum.analytics.metrics.AppMetrics;
import pridanix.mirum.analytics.metrics.ArticleMetrics;
import pridanix.mirum.analytics.metrics.ContentMetrics;
import pridanix.mirum.analytics.metrics.MeteredMetrics;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.analytics.metrics.SearchMetrics;
import pridanix.mirum.analytics.metrics.ShareMetrics;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents {

  @Inject
  AnalyticsTracker _tracker;

  @Inject
  CollectionEvents _collectionEvents;

  @Inject
  SettingsService _settingsService;

  @Inject
  ReferralMetrics _referralMetrics;

  @Inject
  SearchEvents _searchEvents;

  @Inject
  public ArticleEvents() {
  }


  /**
   * Tracks an article scroll and records it as a scroll referral.
   *
   * @param collectionElement Context (CollectionElement) in which article was scrolled by user
   */
  public void trackScroll(CollectionElement collectionElement) {
    // Set before tracking because trackArticleEvent reads the referral map; reversing the order
    // would send the previous gesture.
    _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
    trackArticleEvent("ArticleScroll", collectionElement, false);
  }

  /**
   * Tracks an article click and records the parent as a click referral.
   *
   * @param child  The article collection element that was clicked on
   * @param parent The collection element that holds it. Used to log referral metrics.
   */
  public void trackClick(CollectionElement child, CollectionElement parent) {
    // The referral points at the containing parent, while the event's content metrics come from
    // the child.
    _referralMetrics.setMetrics(parent, ReferralMetrics.GestureType.CLICK);
    trackArticleEvent("ArticleClick", child, false);
  }


  public void trackView(CollectionElement collectionElement) {
    // Only this entry passes isView true, so it alone is sent as a page state with a page name
    // instead of an action.
    trackArticleEvent("ArticleView", collectionElement, true);
  }

  public void trackPreview(ContentElement contentElement, double dwellTime) {
    // instanceof also rejects null, so a null element lands in the debug log branch instead of
    // throwing.
    if (contentElement instanceof Article) {
      ContentMetrics contentMetrics = new ContentMetrics();
      contentMetrics.setMetrics(contentElement);

      // Dwell time is sent only with this event; the metered map is the last argument in both
      // branches.
      MeteredMetrics meteredMetrics = new MeteredMetrics();
      meteredMetrics.setDwellTime(dwellTime);

      // Ads and regular articles differ only in which metric map comes first; the referral is read
      // as it stands and not updated.
      if (contentElement.isAd()) {
        AdMetrics adMetrics = new AdMetrics();
        adMetrics.setMetrics(contentElement);

        _tracker.trackAction("ArticlePreview", adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
          _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
      } else {
        ArticleMetrics articleMetrics = new ArticleMetrics();
        articleMetrics.setMetrics(contentElement);

        _tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
          _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), meteredMetrics.getMapForObject());
      }
    } else {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
    }
  }

  public void trackSocialShare(CollectionElement collectionElement, String target) {
    // A null element or non-Article content makes the method return without sending or logging
    // anything.
    ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
    if (contentElement instanceof Article) {

      ShareMetrics shareMetrics = new ShareMetrics();
      shareMetrics.setMetrics(target);

      ArticleMetrics articleMetrics = new ArticleMetrics();
      articleMetrics.setMetrics(contentElement);

      // App metrics carry the project id from settings, and of all the events here only the share
      // event includes them.
      AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
      _tracker.trackAction("SocialShare", shareMetrics.getMapForObject(), articleMetrics.getMapForObject(),
        _referralMetrics.getMapForObject(), appMetrics.getMapForObject());
    }
  }

  public void trackImpression(CollectionElement impressedCollectionElement) {
    String actionName = "ArticleImpression";
    trackArticleEvent(actionName, impressedCollectionElement, false);
  }


  private void trackArticleEvent(String eventName, CollectionElement collectionElement, boolean isView) {

    ContentMetrics contentMetrics = new ContentMetrics();
    // Built before any null check, so setMetrics receives a null element when the caller passes
    // one.
    contentMetrics.setMetrics(collectionElement);

    SearchMetrics searchMetrics = new SearchMetrics();
    searchMetrics.setData("term", _searchEvents.getSearchTerm());
    if (collectionElement != null) {
      // Positions are one-based: an element at index 0 is reported as search position 1, and index
      // 4 as 5.
      searchMetrics.setSearchPosition(collectionElement.getIndex() + 1);
    }
    ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

    // Reaching this branch means collectionElement is non-null, since a null element yields a null
    // contentElement, so the getCollection calls below cannot fail on it.
    if (contentElement instanceof Article) {
      Map<String, Object> stateData;
      String pageName;

      if (contentElement.isAd()) {
        AdMetrics adMetrics = new AdMetrics();
        adMetrics.setMetrics(contentElement);

        pageName = adMetrics.getPageName();

        if (collectionElement.getCollection().isSearch()) {
          // updateSearchMetrics must run before getStateData so that the collection map sent with
          // this event already holds the search term.
          _searchEvents.resetCachedContentElement();
          _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
          stateData = _tracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
            _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
        } else {
          stateData = _tracker.combineMetrics(adMetrics.getMapForObject(), contentMetrics.getMapForObject(),
            _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
        }
      } else {
        ArticleMetrics articleMetrics = new ArticleMetrics();
        articleMetrics.setMetrics(contentElement);

        pageName = articleMetrics.getPageName();

        if (collectionElement.getCollection().isSearch()) {
          _searchEvents.resetCachedContentElement();
          _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
          stateData = _tracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
            _collectionEvents.getStateData(), _referralMetrics.getMapForObject(), searchMetrics.getMapForObject());
        } else {
          stateData = _tracker.combineMetrics(articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
            _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
        }
      }

      if (isView) {
        _tracker.trackState(eventName, pageName, stateData);
      } else {
        _tracker.trackAction(eventName, stateData);
      }
    } else {
      DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
    }
  }
}
