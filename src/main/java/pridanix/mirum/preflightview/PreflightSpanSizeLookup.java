package pridanix.mirum.preflightview;

import android.support.v7.widget.GridLayoutManager;

/******************************
 * class: PreflightSpanSizeLookup
 *
 * tells the recycler view what to to span the entire width, and what project items are.
 ******************************/

class PreflightSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    final PreflightProjectsFragment fragment;
    /**
     * A full-width item spans this many columns, so it must not exceed the grid's span count.
     */
    final private int columns;

    PreflightSpanSizeLookup(PreflightProjectsFragment fragment, int columns) {
        super();
        this.fragment = fragment;
        this.columns = columns;
    }

    @Override
    public int getSpanSize(int position) {
        int spanSize;
        // Project cards take one column, so several share a row. Headers and errors fill the row.
        // The cases must follow the adapter's view type numbers.
        switch (fragment._projectsAdapter.getItemViewType(position)) {
            // project items
            case 1:
                spanSize = 1;
                break;
            // headers & errors
            default:
                spanSize = columns;
        }
        return spanSize;
    }
}
