/*
 * A DpsRecyclerView that shows offer items as one vertical list, using a LinearLayoutManager that
 * the layout-inflation constructor installs.
 */
package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.collectionview.view.DpsRecyclerView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class OffersRecyclerView extends DpsRecyclerView {

    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Offers are vertical so we set that on initialization.
        setLayoutManager(new LinearLayoutManager(context));
    }
}
