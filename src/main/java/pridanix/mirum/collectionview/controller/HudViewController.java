/*
 * Drives the collection screen's app bar: it builds the search action, keeps the refresh and share
 * items in step with network state and publication settings, and slides the bar in and out. show
 * and hide do nothing until setCollectionViewContainer has found the bar view. Menu updates do
 * nothing until setActionBarMenu has stored the menu. Network changes are posted to the UI thread
 * before items are updated, and onDestroy unhooks the network listener and drops the menu.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.view.CollectionDrawerLayout;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Publication;
import pridanix.mirum.search.DpsSearchView;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The heads-up display of the collection screen: the app bar with its actions (search, share,
 * refresh). It slides in and out over the content; while locked (drawer open, action mode) it
 * stays shown.
 */
public class HudViewController {

    /**
     * Length of the slide in either direction.
     */
    private static final long ANIMATION_DURATION_MS = 200;

    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final NetworkUtils _networkUtils;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;

    private CollectionDrawerLayout _container = null;
    private View _appBar = null;
    private Menu _menu = null;
    /**
     * Holds the requested state, set before any animation starts, so hide's end action can tell
     * whether the bar was shown again during the slide.
     */
    private boolean _visible = true;
    private boolean _locked = false;

    /**
     * The signal may fire off the UI thread, so the menu is touched only inside the posted
     * runnable.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                }
            });
        }
    };

    public HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
                             AuthenticationModel authenticationModel, ViewFactory viewFactory,
                             PreferencesService preferencesService, DeviceUtils deviceUtils, SearchEvents searchEvents) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _networkUtils = networkUtils;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        // Stays registered until onDestroy removes it.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }

    public void setCollectionViewContainer(CollectionDrawerLayout container) {
        _container = container;
        // If the container has no app bar view, this is null and show and hide stay no-ops.
        _appBar = container.findViewById(R.id.app_bar_layout);
        // The drawer toggle's button (drawer or Up) shows only with the home-as-up option.
        _activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Adds the search action (when the publication allows search) and shows the actions that
     * apply now.
     */
    public void setActionBarMenu(Menu menu) {
        _menu = menu;
        Publication publication = MainApplication.getPublication().getCurrent();
        if (publication.isSearchEnabled()) {
            // Added without an id, so updateMenuItems never looks it up and its visibility doesn't
            // follow the network.
            MenuItem searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            DpsSearchView searchView = new DpsSearchView(_activity);
            // Returning true on submit marks the query handled; returning false on change leaves
            // typing to the search view's default behaviour.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    submitSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search field starts a fresh set of search metrics.
                    _searchEvents.clearSearchMetrics();
                }
            });
            searchItem.setActionView(searchView);
        }
        updateMenuItems();
    }

    /**
     * Hands the query to the activity as a search intent (handled in onNewIntent).
     */
    private void submitSearch(String query) {
        _referralMetrics.setSerchTerm(query);
        // Targets this same activity class with SINGLE_TOP, so an instance already on top receives
        // the query instead of a new one being stacked.
        Intent intent = new Intent(_activity, _activity.getClass());
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _activity.startActivity(intent);
    }

    private void updateMenuItems() {
        // Before setActionBarMenu or after onDestroy there is nothing to update.
        if (_menu == null) {
            return;
        }
        MenuItem refresh = _menu.findItem(R.id.refresh_button);
        if (refresh != null) {
            // Refresh shows only while online; items missing from the menu are skipped.
            refresh.setVisible(_networkUtils.isOnline());
        }
        MenuItem share = _menu.findItem(R.id.social_share_button);
        if (share != null) {
            share.setVisible(MainApplication.getPublication().getCurrent().isSocialSharingEnabled());
        }
    }

    public boolean isVisible() {
        return _visible;
    }

    public void show() {
        // The bar is made visible before it slides back, so the motion can be seen. hide's end
        // action also checks _visible, so a hide that finishes after this call leaves the bar
        // visible.
        if (!_visible && _appBar != null) {
            _visible = true;
            _appBar.setVisibility(View.VISIBLE);
            _appBar.animate().translationY(0).setDuration(ANIMATION_DURATION_MS).withEndAction(null);
            DpsLog.v(DpsLogCategory.HUD, "HUD shown");
        }
    }

    /**
     * Slides the app bar away, unless the HUD is locked, the drawer is open or TalkBack is on
     * (the actions must stay reachable).
     */
    public void hide() {
        if (!_visible || _appBar == null || _locked || _deviceUtils.isTalkbackEnabled()
                || (_container != null && _container.isDrawerOpen(GravityCompat.START))) {
            return;
        }
        _visible = false;
        // Moves the bar up by its own height, and only once it is off screen, and not shown again
        // meanwhile, does it become invisible.
        _appBar.animate().translationY(-_appBar.getHeight()).setDuration(ANIMATION_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!_visible) {
                    _appBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        DpsLog.v(DpsLogCategory.HUD, "HUD hidden");
    }

    public void toggle() {
        if (_visible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Shows the HUD and keeps it shown until {@link #unlock()}.
     */
    public void lockShown() {
        // _locked only blocks hide; show still works while locked.
        _locked = true;
        show();
    }

    public void unlock() {
        _locked = false;
    }

    public void onDestroy() {
        // Pairs with the registration in the constructor; dropping the menu turns any later posted
        // update into a no-op.
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _menu = null;
    }
}
