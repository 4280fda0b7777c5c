package pridanix.mirum.collectionview.controller;

/**
 * The room left in the lifecycle window while the collection view hands it out, element by
 * element from the focus outwards. The window is counted in locations ({@link WindowLocation});
 * a vertical slice is one column of them (up, center, down).
 */
public class WindowSize {

    static final int LOCATIONS_PER_VERTICAL_SLICE = 3;

    private int _remainingLocations;

    public WindowSize(int locations) {
        _remainingLocations = locations;
    }

    /**
     * Used by content shown as a single view (an HTML article).
     */
    public void consumeCenterLocation() {
        consume(1);
    }

    /**
     * Used by content that pages vertically, or by an element that has no content yet.
     */
    public void consumeVerticalSlice() {
        consume(LOCATIONS_PER_VERTICAL_SLICE);
    }

    private void consume(int locations) {
        _remainingLocations = Math.max(0, _remainingLocations - locations);
    }

    public boolean hasRemainingLocations() {
        return _remainingLocations > 0;
    }
}
