/*
 * Tracks a search session under "dps.search.": the search term, the result count and the tapped
 * position. The page name is built from the stored term.
 */
package pridanix.mirum.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {

    public SearchMetrics() {

    }

    public void setSearchTerm(String searchString) {

        setData("term", searchString);
    }

    public String getSearchTerm() {

        Object val = getData("term");
        // Returns the stored value's string form, or null when no term is set or the term was
        // blank.
        return (val != null ? val.toString() : null);
    }

    public void setSearchResultCount(int c) {
        // Negative values remove the entry; for example, 12 stores Integer 12 and -1 deletes
        // resultCount.
        if (c < 0) {
            setData("resultCount", null);
        } else {
            setData("resultCount", c);
        }
    }

    public void setSearchPosition(int s) {
        if (s < 0) {
            setData("position", null);
        } else {
            setData("position", s);
        }
    }

    public void resetSearchPosition() {
        setData("position", null);
    }

    public void resetSearchResultCount() {
        setData("resultCount", null);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPageName() {
        // For the stored term "news", this returns "Search Collection for news".
        return "Search Collection for " + getSearchTerm();
    }

    @Override
    public String getPrefix() {
        return "dps.search.";
    }
}
