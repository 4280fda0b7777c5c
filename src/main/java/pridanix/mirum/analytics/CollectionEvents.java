/*
 * Tracks collection-level analytics and keeps the current collection state that article and banner
 * events attach to theirs through getStateData. That state lives in one CollectionMetrics
 * instance: scroll, view, open, updateMetrics and updateSearchMetrics overwrite it, and
 * clearCachedCollectionMetrics empties it. A one-shot flag lets a caller suppress the next view:
 * ignoreNextView sets it, and the next trackView, or a trackOpen of a different non-search
 * collection, clears it. Click only reads the state, while impressions and download events build
 * their own metrics and leave it alone.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.CollectionMetrics;
import pridanix.mirum.analytics.metrics.NestedMetrics;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

// Collection-level events
@Singleton
public class CollectionEvents {

  @Inject
  AnalyticsTracker _tracker;

  @Inject
  SearchEvents _searchEvents;

  @Inject
  ReferralMetrics _referralMetrics;

  /**
   * One-shot flag: the next trackView consumes it and sends nothing.
   */
  private boolean _ignoreNextView = false;

  /**
   * Shared across calls and returned by getStateData, so every write here changes what later
   * article and banner events report.
   */
  private CollectionMetrics _collectionMetrics;

  @Inject
  public CollectionEvents() {
    _collectionMetrics = new CollectionMetrics();
  }

  public void trackScroll(CollectionElement currentCollection) {
    _collectionMetrics.setMetrics(currentCollection);
    // The collection itself becomes the scroll referral.
    _referralMetrics.setMetrics(currentCollection, ReferralMetrics.GestureType.SCROLL);
    _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
  }

  public void trackClick(CollectionElement content, CollectionElement parent) {
    NestedMetrics nestedMetrics = new NestedMetrics();
    nestedMetrics.setMetrics(content);

    _referralMetrics.setMetrics(parent, ReferralMetrics.GestureType.CLICK);
    // The clicked item comes from fresh NestedMetrics, while the collection map is whatever the
    // last scroll, view or open left in the shared state.
    _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
      _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
  }

  public void ignoreNextView() {
    _ignoreNextView = true;
  }

  public void trackView(CollectionElement currentElement, CollectionContext collectionViewContext) {

    // Skip a single view after ignoreNextView(); views of search collections are not tracked here.
    if (_ignoreNextView) {
      _ignoreNextView = false;
    } else if ((currentElement == null || currentElement.getCollection() == null) || !currentElement.getCollection().isSearch()) {
      // A null element or null collection still reaches this call, and setMetrics receives that
      // element as it is.
      _collectionMetrics.setMetrics(currentElement);

      if (isCollectionHome(currentElement, collectionViewContext)) {
        // The home type overrides the type setMetrics just wrote, so it must come after that call.
        _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
      }
      _tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
        _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }
  }

  public void trackOpen(CollectionElement openedElement, CollectionContext collectionViewContext) {
    // Search collections only refresh the search fields from the current term and send no open
    // event.
    if (openedElement != null && openedElement.getCollection() != null && openedElement.getCollection().isSearch()) {
      _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
    } else if (openedElement != null) {
      ContentElement<?> element = openedElement.getContentElement();
      // getName is called without a null check, so the opened element must carry content.
      // Reopening the collection whose name is already in the state sends nothing, so a repeat
      // open is not counted.
      if (!element.getName().equals(_collectionMetrics.getCollectionName())) {
        if (_ignoreNextView) {
          _ignoreNextView = false;
        }

        // Search metrics are cleared before the new collection replaces the shared state.
        _searchEvents.clearSearchMetrics();
        _collectionMetrics.setMetrics(openedElement);

        // The cast requires a non-search opened element to wrap a Collection; other content throws
        // ClassCastException.
        Collection c = (Collection) element;
        // Every open that reaches this point increments the collection's view count, and the
        // returned value becomes the open count.
        _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());

        if (isCollectionHome(openedElement, collectionViewContext)) {
          _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
        }
        _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
          _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
      }
    }
  }

  private boolean isCollectionHome(CollectionElement openedElement, CollectionContext collectionViewContext) {
    // collectionViewContext and its drawer collection must be non-null.
    Collection topLevelCollection = collectionViewContext.getDrawerCollection();
    boolean isHome = false;

    // With no leading chunk, every opened element counts as home.
    if (topLevelCollection.getLeadingChunk() == null) {
      isHome = true;
    } else {
      ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
      // An empty chunk or a null first element leaves isHome false; otherwise home means equal to
      // the first viewable element of the drawer collection.
      if (leadingPagedChunk.currentViewableSize() > 0) {
        CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
        if (firstElementInTopLevelCollection != null) {
          isHome = firstElementInTopLevelCollection.equals(openedElement);
        }
      }
    }
    return isHome;
  }

  public void trackImpression(CollectionElement impressedCollectionElement) {
    NestedMetrics nestedMetrics = new NestedMetrics();
    nestedMetrics.setMetrics(impressedCollectionElement);

    CollectionMetrics colMetrics = new CollectionMetrics();
    // Its own CollectionMetrics, so an impression does not replace the current collection state.
    colMetrics.setMetrics(impressedCollectionElement);

    _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(), colMetrics.getMapForObject(),
      _referralMetrics.getMapForObject());
  }



  public void trackDownloadStart(Collection collection) {
    CollectionMetrics metrics = new CollectionMetrics();
    // Download events always report the collection as STATIC with the gesture Save Collection, on
    // fresh metrics.
    metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    metrics.setData("gesture", "Save Collection");

    _tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
  }

  public void trackDownloadCompleteByPinning(Collection collection) {
    CollectionMetrics metrics = new CollectionMetrics();
    metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    metrics.setData("gesture", "Save Collection");

    _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
  }

  public void trackDownloadTerminatedByUserCancellation(Collection collection) {
    trackDownloadTerminated(collection, "User Canceled");
  }

  public void trackDownloadTerminatedByError(Collection collection) {
    trackDownloadTerminated(collection, "Download Error");
  }

  public void trackDownloadTerminatedByNoStorage(Collection collection) {
    trackDownloadTerminated(collection, "No Storage Available");
  }

  /**
   * Shared by the three termination entry points, which differ only in the error text.
   */
  private void trackDownloadTerminated(Collection collection, String error) {
    CollectionMetrics metrics = new CollectionMetrics();
    metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    metrics.setData("error", error);
    metrics.setData("gesture", "Save Collection");

    _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
  }

  public Map<String, Object> getStateData() {
    // Reflects the last write by trackScroll, trackView, trackOpen, updateMetrics or
    // updateSearchMetrics.
    return _collectionMetrics.getMapForObject();
  }

  public void updateMetrics(Collection cachedCollection) {
    _collectionMetrics.setMetrics(cachedCollection, CollectionMetrics.CollectionType.STATIC);
  }

  public void updateSearchMetrics(String term) {
    _collectionMetrics.setSearchCollectionMetrics(term);
  }

  public void clearCachedCollectionMetrics() {
    // After this, getStateData reports the cleared metrics until the next scroll, view, open or
    // update.
    _collectionMetrics.clearMetrics();
  }
}
