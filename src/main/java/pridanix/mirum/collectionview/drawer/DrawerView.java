/*
 * A LinearLayout that hosts the drawer's RecyclerView. The constructor has the application graph
 * fill its service fields. init then finds the list, gives it a vertical LinearLayoutManager and a
 * DrawerAdapter built from those services. setCollectionContext forwards to the adapter, and every
 * layout pass scrolls the adapter's selected row into view. init needs the inflated child list,
 * and must run before setCollectionContext, onLayout or getDrawerAdapter, which all dereference
 * _list.
 */
package pridanix.mirum.collectionview.drawer;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import javax.inject.Inject;

/**
 * Wrapper for the drawer list (to support context injection).
 */
public class DrawerView extends LinearLayout {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    SettingsService _settingsService;

    private RecyclerView _list;
    private Context _context;

    private LinearLayoutManager _layoutManager;

    public DrawerView(Context context, AttributeSet attr) {
        super(context, attr);
        _context = context;

        // Fields are filled by DrawerView$$InjectAdapter here, so they are null until this
        // returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init() {
        _list = (RecyclerView) findViewById(R.id.drawer_list);

        //Setup the layout manager
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        _list.setLayoutManager(_layoutManager);

        // All five injected services are handed to the adapter, which is the only consumer shown.
        DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor);

        //Setup adapter
        _list.setAdapter(adapter);
    }

    public void setCollectionContext(CollectionContext context) {
        DrawerAdapter drawerAdapter = (DrawerAdapter)_list.getAdapter();
        // A list with no adapter gets a log entry instead of the call being forwarded.
        if (drawerAdapter != null) {
            drawerAdapter.setCollectionContext(context);
        } else {
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(getDrawerAdapter() != null) {
            // -1 means nothing is selected. For example, index 12 while rows 0 to 9 are fully
            // visible triggers scrollToPosition(12).
            int selectedIndex = getDrawerAdapter().getSelectedIndex();

            //Make sure the selected item is visible to the user. (assuming that the items at the top and bottom are visible)
            if(selectedIndex != -1 &&
                    (selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition() || selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition())) {
                _layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter)_list.getAdapter();
    }
}
