/*
 * On each layout pass the card frames are rebuilt from the adapter's spans and the browse view's
 * metrics, any pending scrollToPosition is applied, and the offset is clamped before the visible
 * cards are attached. Scrolling changes only _scrollY and refills from the cached frames, so
 * frames are recomputed only in onLayoutChildren. The frame cache, content height, scroll offset
 * and pending position are shared between these calls. computeFrames casts the adapter to
 * CardAdapter, so any other adapter type fails there.
 */
package pridanix.mirum.browseview;

import pridanix.mirum.browseview.view.BrowseView;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the cards of a browse page on its grid: each card spans the cells of its template and
 * takes the first free place, row by row from the top left. Cell sizes, margins and gutter come
 * from the {@link BrowseView}. The page scrolls vertically.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final BrowseView _browseView;
    /** Frame (including card margins) of every card, in page coordinates. */
    private final SparseArray<Rect> _frames = new SparseArray<>();
    /**
     * The bottom of the lowest frame plus one gutter. It bounds clamping and the reported scroll
     * range.
     */
    private int _contentHeight = 0;
    private int _scrollY = 0;
    /**
     * Set by scrollToPosition and consumed by the next layout, but only once that position has a
     * frame; otherwise it stays pending.
     */
    private int _pendingScrollPosition = RecyclerView.NO_POSITION;

    public BrowseViewLayoutManager(BrowseView browseView) {
        _browseView = browseView;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        computeFrames(state.getItemCount());
        if (_pendingScrollPosition != RecyclerView.NO_POSITION && _frames.get(_pendingScrollPosition) != null) {
            // Puts the target card's top at the viewport's top margin; the clamp below may lower
            // this near the end of the page.
            _scrollY = _frames.get(_pendingScrollPosition).top - _browseView.getTopMarginPx();
            _pendingScrollPosition = RecyclerView.NO_POSITION;
        }
        _scrollY = clampScroll(_scrollY);
        fill(recycler, state);
    }

    /**
     * First-fit placement on a grid of the browse view's columns, rows added as needed.
     */
    private void computeFrames(int itemCount) {
        _frames.clear();
        CardAdapter adapter = (CardAdapter) _browseView.getAdapter();
        int columns = Math.max(1, _browseView.getCellsPerLine());
        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();
        int gutter = Math.max(0, _browseView.getGutterPx());
        int left = Math.max(0, _browseView.getLateralMarginPx());
        int top = Math.max(0, _browseView.getTopMarginPx());
        java.util.List<boolean[]> occupied = new java.util.ArrayList<>();
        int bottom = top;
        for (int position = 0; adapter != null && position < itemCount; position++) {
            // A span wider than the grid is cut to the column count so some column always fits.
            // Rows are added as needed, so the row search below always ends.
            int spanX = Math.min(columns, adapter.getColumnSpan(position));
            int spanY = adapter.getRowSpan(position);
            int row = 0;
            int column = -1;
            // Tries each column of a row left to right, then moves down a row; rows beyond the
            // occupied list are free, which ends the loop.
            while (column < 0) {
                for (int c = 0; c + spanX <= columns && column < 0; c++) {
                    if (isFree(occupied, row, c, spanX, spanY)) {
                        column = c;
                    }
                }
                if (column < 0) {
                    row++;
                }
            }
            for (int r = row; r < row + spanY; r++) {
                while (occupied.size() <= r) {
                    occupied.add(new boolean[columns]);
                }
                for (int c = column; c < column + spanX; c++) {
                    occupied.get(r)[c] = true;
                }
            }
            // Example: margins left 10 and top 20, cells 100x80, gutter 8, column 2, row 1, span
            // 2x1 gives left 226, top 108, right 434 and bottom 188; gutters fall only between
            // spanned cells.
            Rect frame = new Rect(
                    left + column * (cellWidth + gutter),
                    top + row * (cellHeight + gutter),
                    left + column * (cellWidth + gutter) + spanX * cellWidth + (spanX - 1) * gutter,
                    top + row * (cellHeight + gutter) + spanY * cellHeight + (spanY - 1) * gutter);
            _frames.put(position, frame);
            bottom = Math.max(bottom, frame.bottom);
        }
        // An empty or adapterless page leaves bottom at the top margin, so the height is the top
        // margin plus one gutter.
        _contentHeight = bottom + gutter;
    }

    private static boolean isFree(java.util.List<boolean[]> occupied, int row, int column, int spanX, int spanY) {
        // Rows not yet in the list are treated as empty.
        for (int r = row; r < row + spanY && r < occupied.size(); r++) {
            for (int c = column; c < column + spanX; c++) {
                if (occupied.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Attaches the cards whose frames meet the visible band and recycles the others.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int visibleTop = _scrollY;
        int visibleBottom = _scrollY + getHeight();
        for (int position = 0; position < state.getItemCount(); position++) {
            Rect frame = _frames.get(position);
            // Frames are in page coordinates and so is the band; a frame that just touches an edge
            // of the band is still attached.
            if (frame == null || frame.bottom < visibleTop || frame.top > visibleBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            // Right and bottom come from the measured size plus margins, not from the frame, so a
            // card's own measurement decides its size while the frame decides only where it
            // starts.
            layoutDecoratedWithMargins(view, frame.left, frame.top - _scrollY,
                    frame.left + getDecoratedMeasuredWidth(view) + marginsX(view),
                    frame.top - _scrollY + getDecoratedMeasuredHeight(view) + marginsY(view));
        }
    }

    private static int marginsX(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return params.leftMargin + params.rightMargin;
    }

    private static int marginsY(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return params.topMargin + params.bottomMargin;
    }

    private int clampScroll(int scrollY) {
        // Example: content 1000 and view 600 allow offsets 0 to 400; content shorter than the view
        // allows only 0.
        return Math.max(0, Math.min(scrollY, Math.max(0, _contentHeight - getHeight())));
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = clampScroll(_scrollY + dy);
        // The distance actually moved is returned; at either end it is smaller than dy, and 0
        // skips the refill.
        int scrolled = target - _scrollY;
        if (scrolled != 0) {
            _scrollY = target;
            fill(recycler, state);
        }
        return scrolled;
    }

    @Override
    public void scrollToPosition(int position) {
        _pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _scrollY;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Never less than the viewport, so a short page reports its extent as its whole range.
        return Math.max(_contentHeight, getHeight());
    }
}
