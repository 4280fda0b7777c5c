/*
 * Sends banner click and impression actions to AnalyticsTracker. Each one combines fresh
 * BannerMetrics for the banner with the collection state from CollectionEvents and the shared
 * referral data.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.BannerMetrics;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {
  private BannerMetrics _bannerMetrics;
  @Inject
  AnalyticsTracker _tracker;

  @Inject
  CollectionEvents _collectionEvents;

  @Inject
  ReferralMetrics _referralMetrics;

  @Inject
  public BannerEvents() {
    _bannerMetrics = new BannerMetrics();
  }

  public void trackClick(CollectionElement bannerCollection, CollectionElement collection) {
    BannerMetrics bannerMetrics = new BannerMetrics();
    bannerMetrics.setMetrics(bannerCollection);

    // The click replaces the referral with the containing collection before reading it, so this
    // event and later readers of the same ReferralMetrics see it.
    _referralMetrics.setMetrics(collection, ReferralMetrics.GestureType.CLICK);
    _tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(), _collectionEvents.getStateData(),
      _referralMetrics.getMapForObject());
  }

  public void trackImpression(CollectionElement banner) {
    BannerMetrics bannerMetrics = new BannerMetrics();
    bannerMetrics.setMetrics(banner);

    // Impressions leave the referral unchanged.
    _tracker.trackAction("BannerImpression", bannerMetrics.getMapForObject(), _collectionEvents.getStateData(),
      _referralMetrics.getMapForObject());
  }
}
