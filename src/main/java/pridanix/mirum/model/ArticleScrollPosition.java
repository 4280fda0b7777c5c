package pridanix.mirum.model;

/**
 * Scroll position inside an article: either a pixel offset at a scale factor, as saved by the
 * article view, or a focus tile plus fraction (or a percentage of the whole article) that the view
 * must first turn into a pixel offset (FORCE_RECALCULATE_PIXELOFFSET).
 */
public class ArticleScrollPosition extends ScrollPosition {

    private static final long serialVersionUID = 1;

    public enum ScrollPositionOptions {
        NONE, FORCE_RECALCULATE_PIXELOFFSET
    }

    private final int _focusIndex;
    private final double _fractionOffset;
    private final boolean _isPercentage;
    private final int _pixelOffset;
    private final float _scaleFactor;
    private final ScrollPositionOptions _options;

    /**
     * A position saved by the article view.
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        _focusIndex = 0;
        _fractionOffset = 0.0;
        _isPercentage = false;
        _pixelOffset = pixelOffset;
        _scaleFactor = scaleFactor;
        _options = ScrollPositionOptions.NONE;
    }

    /**
     * A requested position: fractionOffset is within the focus tile, or, with isPercentage, a
     * percentage (0-100) of the whole article, in which case focusIndex is ignored.
     */
    public ArticleScrollPosition(int focusIndex, double fractionOffset, boolean isPercentage) {
        _focusIndex = focusIndex;
        _fractionOffset = fractionOffset;
        _isPercentage = isPercentage;
        _pixelOffset = 0;
        _scaleFactor = 1.0f;
        _options = ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public double getFractionOffset() {
        return _fractionOffset;
    }

    public boolean isPercentage() {
        return _isPercentage;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    @Override
    public boolean equals(Object compare) {
        if (!(compare instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) compare;
        return _focusIndex == other._focusIndex && _fractionOffset == other._fractionOffset
                && _isPercentage == other._isPercentage && _pixelOffset == other._pixelOffset
                && _scaleFactor == other._scaleFactor && _options == other._options;
    }

    @Override
    public int hashCode() {
        return ((_focusIndex * 31 + _pixelOffset) * 31 + Float.floatToIntBits(_scaleFactor)) * 31 + _options.hashCode();
    }

    /**
     * Article positions have one focus tile, so the window is that tile.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition compare) {
        return compare instanceof ArticleScrollPosition && ((ArticleScrollPosition) compare)._focusIndex == _focusIndex;
    }

    @Override
    public String toString() {
        return "[ArticleScrollPosition focusIndex=" + _focusIndex + ", fractionOffset=" + _fractionOffset
                + ", isPercentage=" + _isPercentage + ", pixelOffset=" + _pixelOffset
                + ", scaleFactor=" + _scaleFactor + ", options=" + _options + "]";
    }
}
