/*
 * A SearchView that declines downward focus requests that carry no previously focused rectangle.
 */
package pridanix.mirum.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;

public class DpsSearchView extends SearchView
{
    public DpsSearchView(Context context) {
        super(context);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

        // Returning false reports that this view did not take focus.
        if (direction == FOCUS_DOWN && previouslyFocusedRect == null) {
            return false;
        }

        return super.requestFocus(direction, previouslyFocusedRect);

    }
}
