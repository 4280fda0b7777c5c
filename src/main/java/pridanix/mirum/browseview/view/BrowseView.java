/*
 * Lays out a collection's cards as a grid of equal-width columns and signals other threads when
 * the grid is ready to show. setAdapter pulls the card matrix, collection and any cached distilled
 * templates from a CardAdapter, then clears the cached sizes. onMeasure derives margins, gutter,
 * cell width and cell height from the measured width and the layout's dimension strings. Once a
 * positive cell width exists, the ready latch is released: directly if every template was cached,
 * otherwise after a background pass fills the missing templates and posts back to the view.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.browseview.BrowseViewLayoutManager;
import pridanix.mirum.browseview.CardAdapter;
import pridanix.mirum.collectionview.view.DpsRecyclerView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.CardMatrix;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.DistilledCardTemplate;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.LayoutCardTemplate;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.UiUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * DPS view in charge of displaying a grid of cells.
 */
public class BrowseView extends DpsRecyclerView {

    /**
     * Rows and columns of the grid; null until setAdapter, and while it is null onMeasure measures
     * the view as 0 by 0.
     */
    CardMatrix                  _matrix = null;
    @Inject
    BackgroundExecutor          _executor;
    @Inject
    CollectionEvents            _collectionEvents;
    @Inject
    DeviceUtils                 _deviceUtils;

    private BrowseViewLayoutManager _layoutManager;

    private CollectionElement   _collectionElement = null;

    /**
     * -1 means not yet computed: the getters fill these from the layout on first use, and
     * resetView sets them back to -1. _lateralErrorPx holds half of onMeasure's rounding error
     * when lateral margins exist.
     */
    private int                 _lateralMarginPx = -1,
                                _lateralErrorPx = 0,
                                _topMarginPx = -1,
                                _gutterPx = -1;
    private Collection          _collection = null;
    private int                 _cellWidth = 0;
    /**
     * -1 marks the ratio as not yet read from the layout.
     */
    private float               _cellAspectRatio = -1;
    /**
     * Keyed by card template index; entries with no cached result are empty templates that the
     * background distill pass fills in place.
     */
    private SparseArray<DistilledCardTemplate>
                                _distilledTemplates = new SparseArray<>();
    /**
     * Released when the grid has a cell size and distilled templates; resetView swaps in a new
     * latch only once the old one has reached zero.
     */
    private CountDownLatch      _readyLatch = new CountDownLatch(1);
    private boolean             _isOnFocus = false;
    private boolean             _isDistilled = false;
    /**
     * Set when the distill pass is handed to the executor and cleared when its ready callback
     * runs, so repeated measures do not queue it twice.
     */
    private boolean             _isDistillQueued = false;
    private DisplayMetrics _displayMetrics;

    /**
     * Runs on the view's thread through post, so the queued flag and the latch are updated back on
     * the UI side after the background pass.
     */
    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            _isDistillQueued = false;
            _readyLatch.countDown();
        }
    };

    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Each template distills into the empty entry that setAdapter created for its index,
            // using the sizes from the last measure and the current orientation.
            for(LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
                template.getCardTemplate().
                        distill(_distilledTemplates.get(template.getCardTemplate().getIndex()),
                                getCellWidth(),
                                getCellHeight(),
                                getLateralMarginPx(getMeasuredWidth()),
                                getGutterPx(getMeasuredWidth()),
                                _matrix.getWidth(),
                                _displayMetrics,
                                _matrix,
                                _deviceUtils.getCurrentOrientation());
            }
            _isDistilled = true;
            post(_invalidateAndReady);
        }
    };

    public BrowseView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        // Injection has to happen here, before any measure or scroll, because onMeasure,
        // trackScroll and the distill pass all read the injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected boolean canScrollVertically() {
        // Requires setLayoutManager to have been called first; until then _layoutManager is null.
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        // Callers should fetch the latch again after setAdapter, because resetView may have
        // replaced it.
        return _readyLatch;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        // The cast requires a BrowseViewLayoutManager; any other manager throws ClassCastException
        // after the superclass has already accepted it.
        _layoutManager = (BrowseViewLayoutManager) layoutManager;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The adapter must be a non-null CardAdapter; it supplies the matrix, element and
        // collection that the rest of the view reads.
        _matrix = ((CardAdapter) adapter).getCardMatrix();
        _collectionElement = ((CardAdapter) adapter).getCollectionElement();
        _collection = ((CardAdapter) adapter).getCollection();
        // Starts as true and turns false if any template lacks a cached result for this matrix and
        // orientation, which later makes onMeasure queue the background pass.
        _isDistilled = true;
        for(LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = layoutTemplate.getCardTemplate();
            if(template.hasDistilled(_matrix, _deviceUtils.getCurrentOrientation())) {
                _distilledTemplates.put(template.getIndex(), template.getDistilled(_matrix, _deviceUtils.getCurrentOrientation()));
            } else {
                _isDistilled = false;
                _distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
            }
        }
        ((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
        // Cached sizes are cleared before the superclass sees the new adapter, so the next measure
        // recomputes them for the new layout.
        resetView();
        super.setAdapter(adapter);
    }

    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;
    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx() {
        return getTopMarginPx(getMeasuredHeight());
    }

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    private int getLateralMarginPx(int viewWidth) {
        // Computed once per reset from the layout's lateral margin string relative to the given
        // width; returns -1 while no collection is set. If onMeasure forces the value to 0, it
        // stays 0.
        if(_collection != null && _lateralMarginPx == -1) {
            _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout()
                    .getLateralMargin(),
                    0, viewWidth, _displayMetrics);
        }
        return _lateralMarginPx;
    }

    private int getTopMarginPx(int viewHeight) {
        if(_collection != null && _topMarginPx == -1) {
            _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout()
                    .getTopMargin(), 0, viewHeight, _displayMetrics);
        }
        return _topMarginPx;
    }

    private int getGutterPx(int viewWidth) {
        if(_collection != null && _gutterPx == -1) {
            _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout()
                    .getGutter(), 0, viewWidth, _displayMetrics);
        }
        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public int getCellsPerLine() {
        return _matrix.getWidth();
    }

    public float getCellAspectRatio() {
        if(_collection != null && _cellAspectRatio == -1) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }
        return _cellAspectRatio;
    }

    /**
     * Gets the height of each cell on the BrowseView
     * @return The px height of the cells on the BrowseView.
     */
    public int getCellHeight() {
        // Integer cast truncates: a 313px cell at ratio 0.75 is 417.33, giving 417px.
        return (int) (_cellWidth / getCellAspectRatio());
    }

    private void resetView() {
        // A latch that has not reached zero is kept, so threads already waiting on it are released
        // by a later measure.
        if(_readyLatch.getCount() == 0) {
            _readyLatch = new CountDownLatch(1);
        }
        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        _cellAspectRatio = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int autoWidth = 0, autoHeight = 0,
            resultWidth = 0, resultHeight;
        if(_matrix != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            switch (widthMode) {
                // Parent has imposed an exact or maximum size on us
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    // AT_MOST is treated like EXACTLY: the view takes the full available width.
                    autoWidth = widthSize;
                    break;

                // Parent has not imposed any constraint on the width, set default
                case MeasureSpec.UNSPECIFIED:
                default:
                    // With no width constraint each column gets a default 100px budget, so 3
                    // columns give 300px.
                    autoWidth = _matrix.getWidth() * 100;
                    break;
            }
            // Dead space is both lateral margins plus one gutter between each pair of columns;
            // with 3 columns, 20px margins and a 10px gutter that is 20*2 + 10*2 = 60px.
            int deadSpace = calculateDeadSpace(widthSize);
            // This triggers when margins and gutters leave less than one pixel per column.
            // Setting them to 0 sticks until resetView, because the -1 check no
            // longer recomputes them.
            if(deadSpace > widthSize - _matrix.getWidth()) {
                // Gutter and margin are too big. Change that to prevent an unusable BrowseView
                _lateralMarginPx = 0;
                _gutterPx = 0;
                deadSpace = calculateDeadSpace(widthSize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW,
                        "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
                if(widthSize < _matrix.getWidth()) {
                    // Number of columns is larger than the view's width
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }
            // Continuing that example at 1000px: (1000 - 60) / 3 = 313px per cell, leaving an
            // error of 1000 - (939 + 60) = 1px.
            _cellWidth = (autoWidth - deadSpace) / _matrix.getWidth();
            int error = autoWidth - (_cellWidth * _matrix.getWidth() + deadSpace);
            // With margins, error / 2 becomes the per-side adjustment (a 1px error gives 0);
            // without margins the width itself is trimmed so cells and gutters fill it exactly,
            // for example to 999px.
            if(error != 0) {
                if(getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    // Rounding error is split between both lateral margins
                    _lateralErrorPx = error / 2;
                } else {
                    // No lateral margins to absorb the rounding error, shrink the width instead
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    autoWidth -= error;
                }
            }

            // Height covers the top margin plus one gutter and one cell per row; a 16px top
            // margin, 2 rows, a 10px gutter and 417px cells give 16 + 20 + 834 = 870px.
            autoHeight = getTopMarginPx(heightSize) + getGutterPx(widthSize) * _matrix.getHeight() +
                    getCellHeight() * _matrix.getHeight();

            // UNSPECIFIED keeps the computed content height.
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    autoHeight = Math.min(autoHeight, heightSize);
                    break;
                case MeasureSpec.EXACTLY:
                    autoHeight = heightSize;
                    break;
            }

            // Readiness is decided only once a positive cell width exists and no distill pass is
            // pending. The latch is released at once when all templates were cached; otherwise the
            // pass is queued and releases it later.
            if(_readyLatch.getCount() > 0 && _cellWidth > 0 && !_isDistillQueued) {
                if (!_isDistilled) {
                    _isDistillQueued = true;
                    _executor.execute(_distillTemplatesRunnable);
                } else {
                    _readyLatch.countDown();
                }
            }
        }
        resultWidth = autoWidth;
        resultHeight = autoHeight;
        setMeasuredDimension(resultWidth, resultHeight);
    }

    private int calculateDeadSpace(int viewWidth) {
        return getLateralMarginPx(viewWidth) * 2 + getGutterPx(viewWidth) * (_matrix.getWidth() - 1);
    }

    public Collection getCollection() {
        return _collection;
    }
}
