/*
 * Records search analytics in one app-wide instance that keeps state between calls. It holds the
 * current term in SearchMetrics and remembers the last executed term so that a changed term can be
 * reported as a refinement. It also remembers the last results collection element so each results
 * view is sent once. Callers set the term, then track the execution and the results view, and can
 * clear or reset this remembered state.
 */
package pridanix.mirum.analytics;

import pridanix.mirum.analytics.metrics.CollectionMetrics;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.analytics.metrics.SearchMetrics;
import pridanix.mirum.model.joins.CollectionElement;

import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents
{
    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    AnalyticsTracker _tracker;

    /**
     * Term of the previous execution or results view; a different later term is reported with this
     * one as its "refining" value.
     */
    private String _cachedSearchTerm = null;
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    public SearchEvents() {
    }

    public void trackSearchExecution( CollectionElement collectionElement ) {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics( collectionElement );

        // Example: executing "red" with nothing cached sends no refining value and caches "red";
        // setting "red shoes" and executing again sends refining "red" and caches "red shoes".
        if ( !Strings.isNullOrEmpty( _cachedSearchTerm ) ) {
            collectionMetrics.setSearchCollectionMetrics( _cachedSearchTerm );
            _searchMetrics.setData( "refining", _cachedSearchTerm );
        }

        _cachedSearchTerm = _searchMetrics.getSearchTerm();
        _referralMetrics.setSerchTerm( _searchMetrics.getSearchTerm() );

        _tracker.trackAction( "SearchExecution", _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject() );
    }

    public void trackSearchViewResults( CollectionElement collectionElement, int numResults ) {

        // Make sure that this is a search screen (it is a Search collection)
        // Also, make sure that the search screen is not the currently tracked screen (only track each search screen one time)
        if ( collectionElement.getCollection().isSearch()
                && _cachedContentElement != collectionElement ) {

            // Objects.equals accepts a null cached term; when the term has changed, refining
            // records the old term before the cache moves on.
            if ( !Objects.equals( _cachedSearchTerm, _searchMetrics.getSearchTerm() ) ) {
                _searchMetrics.setData( "refining", _cachedSearchTerm );
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }

            // The check above compares references, so a different element object is tracked again
            // even if it is equal; resetCachedContentElement clears this so the same element can
            // be tracked again.
            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount( numResults );
            _searchMetrics.resetSearchPosition();

            _tracker.trackState( "SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject() );
        }
    }

    /**
     * Unlike the results view, this is not deduplicated or tied to a collection, and it always
     * reports a count of 0.
     */
    public void trackEmptySearchViewResults() {
        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount( 0 );

        _tracker.trackState( "SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject() );
    }

    public void setSearchTerm( String searchTerm ) {
        // Null or empty terms are ignored, so the previous term stays in place.
        if ( !Strings.isNullOrEmpty( searchTerm ) ) {
            _searchMetrics.setSearchTerm( searchTerm );
        }
    }

    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();
    }

    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    public void clearSearchMetrics() {
        _searchMetrics.clearMetrics();
        // Dropping the cached term means the next execution reports no refinement.
        _cachedSearchTerm = null;
    }

}
