/*
 * Builds the side drawer's item list and its highlighted element, and keeps both current through
 * signals. rebuildItems makes a new list from the current collection context, the auth model and
 * the build type, and moves the elements-added subscription to the drawer collection's leading
 * chunk. Auth changes and added elements both post the same rebuild to the UI thread, while focus
 * changes post only updateSelection. The Selector holds the highlighted element and is shared with
 * every holder this adapter creates, so bound rows can read the highlight from it.
 */
package pridanix.mirum.collectionview.drawer;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.model.ChunkElementsAddedData;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of the side drawer: the elements of the top-level collection (the one in focus there
 * highlighted), then a divider, sign in / sign out when the project has authentication, the
 * settings, and the test activity in performance builds.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * Only the divider has its own layout; every other item type is inflated from the shared menu
     * item layout.
     */
    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;

    private final Context _context;
    private final ThreadUtils _threadUtils;
    private final AuthenticationModel _authModel;
    private final Selector<CollectionElement> _selector;

    private CollectionContext _collectionContext = null;
    /**
     * The chunk whose elements-added signal currently holds _elementsAddedHandler, or null when no
     * chunk is subscribed.
     */
    private ISignalingPagedChunk _drawerChunk = null;
    /**
     * Always replaced by a new list in rebuildItems and never changed in place;
     * notifyDataSetChanged follows each replacement.
     */
    private List<DrawerMenuItem> _items = new ArrayList<>();

    /**
     * A single instance is shared by the auth and elements-added handlers, so both post the same
     * full rebuild.
     */
    private final Runnable _rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            rebuildItems();
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    // Posted to the UI thread because rebuildItems replaces _items and calls
                    // notifyDataSetChanged.
                    _threadUtils.runOnUiThread(_rebuildRunnable);
                }
            };

    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            _threadUtils.runOnUiThread(_rebuildRunnable);
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _focusChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSelection();
                        }
                    });
                }
            };

    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authModel,
                         SettingsService settingsService, BackgroundExecutor executor) {
        _context = context;
        _threadUtils = threadUtils;
        _authModel = authModel;
        _selector = new Selector<>(signalFactory);
        // The sign-in item exists only while hasAuthentication is true, so an auth change rebuilds
        // the list.
        _authModel.getChangedSignal().add(_authChangedHandler);
        // With no context yet, the list holds only the optional sign-in, settings and the optional
        // test activity, with no divider.
        rebuildItems();
    }

    /**
     * Follows the fragment now in front: its drawer collection gives the items, and its focus the
     * highlighted item while it shows the drawer collection itself.
     */
    public void setCollectionContext(CollectionContext context) {
        // Detaches from the previous fragment's scroll manager; otherwise that fragment's focus
        // changes would keep moving the highlight.
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_focusChangedHandler);
        }
        _collectionContext = context;
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_focusChangedHandler);
        }
        // A new context can bring a different drawer collection, so the items are rebuilt.
        rebuildItems();
    }

    private void rebuildItems() {
        // Unsubscribes first, so the handler stays attached only to the chunk found by this
        // rebuild.
        if (_drawerChunk != null) {
            _drawerChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _drawerChunk = null;
        }
        List<DrawerMenuItem> items = new ArrayList<>();
        if (_collectionContext != null) {
            Collection drawerCollection = _collectionContext.getDrawerCollection();
            // A shell collection gives no chunk, and only the leading chunk's elements are listed.
            _drawerChunk = drawerCollection.isShell() ? null : drawerCollection.getLeadingChunk();
            if (_drawerChunk != null) {
                _drawerChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                // Iterates over a copy of the viewable elements, so the loop works on a snapshot
                // of the chunk's list.
                for (CollectionElement element : new ArrayList<>(_drawerChunk.getViewableElements())) {
                    items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                }
            }
            // The divider is added whenever a context is set, even when no elements were listed.
            items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
        }
        if (_authModel.hasAuthentication()) {
            items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }
        items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
        if (MainApplication.isPerformance()) {
            items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        }
        // Assigned before updateSelection, because the stored-position branch searches _items for
        // the focused element.
        _items = items;
        updateSelection();
        notifyDataSetChanged();
    }

    /**
     * The highlighted element is the focus of the drawer collection: taken live from the fragment
     * showing it, otherwise from its stored scroll position.
     */
    private void updateSelection() {
        CollectionElement selection = null;
        if (_collectionContext != null) {
            // When the fragment shows the drawer collection itself, its live focus is the
            // highlighted element.
            if (_collectionContext.isTopLevelElement()) {
                selection = _collectionContext.getCollectionElementInFocus();
            } else {
                // Otherwise the focus is read from the drawer element's saved scroll position; a
                // position of another type gives no focus name and so no highlight.
                ScrollPosition position = _collectionContext.getDrawerCollectionElement().getScrollPosition();
                String focusName = position instanceof CollectionScrollPosition
                        ? ((CollectionScrollPosition) position).getFocusEntityName() : null;
                // Matches the saved focus name against each element's content name; when several
                // match, the last one wins.
                for (DrawerMenuItem item : _items) {
                    if (item.type == DrawerMenuItem.ItemType.COLLECTION_ELEMENT && focusName != null
                            && focusName.equals(((CollectionElement) item.extra).getContentElement().getName())) {
                        selection = (CollectionElement) item.extra;
                    }
                }
            }
        }
        // Compared by identity, so notifyDataSetChanged runs only when a different element, or
        // none, is highlighted.
        if (selection != _selector.getSelection()) {
            _selector.setSelection(selection);
            notifyDataSetChanged();
        }
    }

    /**
     * Position of the highlighted item, or -1.
     */
    public int getSelectedIndex() {
        CollectionElement selection = _selector.getSelection();
        // A null selection ends the loop at once and gives -1; items are matched by identity on
        // their extra.
        for (int i = 0; selection != null && i < _items.size(); i++) {
            if (_items.get(i).extra == selection) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three elements, the divider sits at position 3 and gets VIEW_TYPE_DIVIDER,
        // and every other position gets VIEW_TYPE_TEXT.
        return _items.get(position).type == DrawerMenuItem.ItemType.DIVIDER ? VIEW_TYPE_DIVIDER : VIEW_TYPE_TEXT;
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_DIVIDER ? R.layout.drawer_divider : R.layout.drawer_menu_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The context is cast to CollectionActivity, so the adapter must be constructed with that
        // activity as its context.
        return new DrawerItemHolder(view, _selector, (CollectionActivity) _context);
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        holder.bindMenuItem(_items.get(position));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }
}
