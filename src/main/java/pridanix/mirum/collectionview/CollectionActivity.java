/*
 * Hosts the collection view: a drawer layout with toolbar, a hud controller, a drawer list and a
 * CollectionFragment that onCreate creates or restores and each navigateTo replaces. Navigation
 * requests come from intents, the drawer, the options menu and callers of navigateTo. A requested
 * nav-to URI is held in a static field until a CollectionContext is set and the activity is not
 * paused; it is then handed to that context's NavigationController. In preflight mode the activity
 * rechecks view permission when the account list refreshes and returns to the drawer activity on
 * back. Injected services are filled in by the constructor, so they exist before onCreate.
 */
package pridanix.mirum.collectionview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.auth.NativeAuthenticationFragment;
import pridanix.mirum.auth.WebViewAuthenticationFragment;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.collectionview.controller.CollectionViewUtils;
import pridanix.mirum.collectionview.controller.HudViewController;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.collectionview.controller.ViewControllerFactory;
import pridanix.mirum.collectionview.drawer.DrawerMenuItem;
import pridanix.mirum.collectionview.drawer.DrawerView;
import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.collectionview.gesture.DpsGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.collectionview.paywall.PaywallDialogFragment;
import pridanix.mirum.collectionview.view.CollectionDrawerLayout;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.library.settings.SettingsActivity;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.placeholder.TestActivity;
import pridanix.mirum.preflightview.PreflightModel;
import pridanix.mirum.preflightview.PreflightNavigator;
import pridanix.mirum.push.PushService;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.socialshare.SocialShareService;
import pridanix.mirum.transition.SimpleTransitionListener;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.GenerateCoverageReport;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PerformanceLogger;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;
import pridanix.mirum.webview.DpsCordovaInterfaceImpl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This Activity contains the CollectionFragment along with the drawer view and toolbar.
 */
public class CollectionActivity extends DpsActivity {

    /**
     * Filled by the application graph in the constructor through the inject adapter, which assigns
     * each field directly; the fields must stay non-private for that.
     */
    @Inject BackgroundExecutor _executor;
    @Inject BitmapFactory _bitmapFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject NetworkUtils _networkUtils;
    @Inject PushService _pushService;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject SocialShareService _socialShareService;

    /**
     * Static, so a pending URI outlives this instance and is seen by a recreated or new
     * CollectionActivity. It is set from intents or navigateTo and cleared once onResume or
     * setCollectionContext hands it to a NavigationController.
     */
    private static Uri _navToUri = null;

    /**
     * Looked up in the inflated layout and may be absent; every use checks it for null.
     */
    private DrawerView _drawerView;

    /**
     * Both are assigned in onCreate only after the task-root and rotation checks pass, so they
     * stay null when onCreate returns early.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _contentView = null;

    private TextView _previewModeLabel;

    /**
     * Current top fragment. It is replaced by navigateTo, re-read by tag after a back press and
     * saved under the same tag in instance state.
     */
    private CollectionFragment _fragment = null;
    private HudViewController _hudController;
    private Menu _menu;

    /**
     * Set by onDown when that touch hid the hud, so the single tap that follows does not toggle it
     * straight back on.
     */
    private boolean _hudAlreadyHidden = false;

    /**
     * Set only on releases before Lollipop, in onSupportActionModeStarted; on later releases they
     * keep their initial false and null.
     */
    private boolean _isSupportActionModeActive = false;
    private ActionMode _actionMode = null;

    /**
     * True when DeviceUtils.setOrientation asked for a rotation. onCreate then stops early,
     * onCreateOptionsMenu shows no menu and shouldRecreate may trigger a recreate.
     */
    private boolean _activityNeedsRotation = false;

    /**
     * Given by setCollectionContext; passed to the drawer view and used to consume the pending
     * nav-to URI and for up navigation.
     */
    private CollectionContext _collectionContext;

    /**
     * Receives the chooser's result broadcast for this instance only: its action is
     * social.analytics followed by the random id, and the same id goes into each share intent.
     */
    private BroadcastReceiver _socialShareReceiver;
    private String _socialShareReceiverId;

    /**
     * If we are in preflight mode then we need to listen to when
     * the account list is refreshed to make sure the user still
     * has permission to view the current publication, otherwise
     * they are looking at cached data.
     *
     * If this collection activity was started from the PhoneGap Server, then there is no need to verify
     * permissions as a user has already logged in and we do not need to do anything.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            // Added as a listener in onResume and removed in onPause, so the check runs only while
            // the activity is in the foreground.
            checkAndRevokePreflightAccess();
        }
    };

    /**
     * While a support action mode is active, we need to watch for when
     * the CollectionScrollPositionManager changes the focused item and finish the action mode.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Only the scrollPosition property counts, and only a change of focus index. A change
            // from focus 3 to focus 3 keeps the action mode, while a change from 3 to 4 finishes
            // it.
            if ("scrollPosition".equals(change.getPropertyName())) {
                final int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                final int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();
                if (newFocusIndex != oldFocusIndex) {
                    if (_actionMode != null) {
                        _actionMode.finish();
                    }
                }
            }
        }
    };

    /**
     * Tracks an activity that was started with startActivityForResult.
     */
    private ActivityForResultRequest _activityForResultRequest = null;

    /**
     * Constructor.
     */
    public CollectionActivity() {
        // Injection happens here rather than in onCreate, so every injected service is ready
        // before any lifecycle method runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        // When this activity isn't the task root, finish it right away for a launcher start
        // or an explicit finish request instead of building a second collection view.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            // A launcher start that lands on a non-root instance finishes it instead of building
            // another collection view on top of the existing one.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
            else if ("dps.action.finish".equals(action)) {
                // navigateTo(Uri) starts this activity with this action while paused; a non-root
                // instance started that way ends here.
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // When the orientation has to change first, setup stops here. The view fields stay null,
        // and onResume or onConfigurationChanged recreates the activity once shouldRecreate
        // allows.
        _activityNeedsRotation = _deviceUtils.setOrientation(this);
        if (_activityNeedsRotation) {
            return;
        }

        // Outside preflight mode, and for previews started with the phonegapServer extra, no
        // permission check runs.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }
        _gestureDetector.reset();

        _contentView = _viewFactory.createCollectionViewContainer(this);
        setContentView(_contentView);

        final Toolbar toolbar = (Toolbar) _contentView.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The hud controller must exist before the drawer toggle below, whose callbacks lock and
        // unlock it.
        _hudController = _controllerFactory.createHudViewController(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        _hudController.setCollectionViewContainer(_contentView);

        // toolbar/hud handling
        _drawerToggle =
                new ActionBarDrawerToggle(
                        this, /* host Activity */
                        _contentView, /* DrawerLayout object */
                        R.string.openDrawer, /* "open drawer" description */
                        R.string.closeDrawer /* "close drawer" description */
                        ) {

                    // Any positive slide offset keeps the hud shown; only offset 0, a fully closed
                    // drawer, releases the lock.
                    public void onDrawerSlide(final View drawerView, final float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        if (slideOffset > 0) {
                            _hudController.lockShown();
                        }
                        else {
                            _hudController.unlock();
                        }
                    }

                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(final View drawerView) {
                        super.onDrawerOpened(drawerView);
                        _hudController.lockShown();

                        // Opening the drawer hides the soft keyboard of whichever view has focus;
                        // with nothing focused, no call is made.
                        final InputMethodManager imm =
                                (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        final View focus = getCurrentFocus();
                        if (focus != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }

                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(final View view) {
                        super.onDrawerClosed(view);
                        _hudController.unlock();
                    }
                };
        _contentView.setDrawerListener(_drawerToggle);

        // A NAVTO action carries its target as the intent data. A navTo found by
        // CollectionViewUtils below overrides it when not null.
        if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
            _navToUri = getIntent().getData();
        }

        // checking for navTo through a different approach
        final String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // The LoadAt from the intent decides the initial element, which in turn decides whether
        // the drawer indicator or the up arrow shows.
        final LoadAt loadAt =
                _collectionViewUtils.getLoadAtFromIntent(getIntent());

        final CollectionElement collectionElement =
                _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);

        updateDrawerToggle(collectionElement);

        // fragment_tag is the one tag used when saving state, replacing the fragment and looking
        // it up again.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

        // syncState runs after the indicator has been chosen, so the toolbar shows the matching
        // icon.
        _drawerToggle.syncState();

        _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
        if (_drawerView != null) {
            _drawerView.init();
            // If a context was already set, the drawer gets it now; otherwise setCollectionContext
            // passes it on when it arrives.
            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);
            }
        }

        _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
        if (_previewModeLabel != null) {
            // The preview label shows only in preview mode outside preflight; otherwise GONE
            // removes it from the layout.
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                final ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            }
            else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if (_preflightMyProjectsButton != null) {
            // The back-to-projects button exists only in preflight mode. Its click clears the same
            // two preferences as a preflight back press before going to the drawer activity.
            if (MainApplication.isPreflight()) {
                final ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                 _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                 _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         // Clear the saved preflight orientation and publication before going back.
                         _preferencesService.setString("PreflightOrientation", null);
                         _preferencesService.setString("PreflightPublication", null);
                         PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                     }
                 });
            }
            else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        _socialShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Ensure that we're only handling intents sent from our app (i.e. we're not getting "external" bogus intents)
                if (MainApplication.getAppContext().getPackageName().equals(intent.getPackage())) {
                    // EXTRA_CHOSEN_COMPONENT holds the target picked in the chooser. It is
                    // reported together with the element in focus when the broadcast arrives, and
                    // that element may be null.
                    final ComponentName name = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    final CollectionElement collectionElement = getCollectionElementInFocus();

                    _socialShareService.sendAnalytics(name, collectionElement);
                }
            }
        };

        // A fresh UUID per instance keeps two activities from receiving each other's share
        // results.
        _socialShareReceiverId = UUID.randomUUID().toString();
        // Registered on the application context and unregistered on that same context in
        // onDestroy.
        getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    private View _preflightMyProjectsButton;

    /**
     * Only the presence of the phonegapServer extra matters; its value is never read, and an
     * intent without extras counts as false.
     */
    private boolean isPreviewFromPhoneGapServer() {
        final Bundle extras = getIntent().getExtras();
        return extras != null && extras.containsKey("phonegapServer");
    }

    private void checkAndRevokePreflightAccess() {
        // Checks the current publication's name against the preflight model. When viewing is not
        // permitted, the revoke prompt goes through runOnUiThread, so this works both from
        // onCreate and from the account-list signal.
        final String publicationId = MainApplication.getPublication().getCurrent().getName();
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /**
     * The drawer toggle bar is used as the "up" bar when you are
     * inside a collection.
     */
    private void updateDrawerToggle(final CollectionElement collectionElement) {
        // A null element or a top-level collection shows the drawer indicator; any nested element
        // shows the up arrow instead.
        if ((collectionElement != null) && !collectionElement.isTopLevelCollection()) {
                _drawerToggle.setDrawerIndicatorEnabled(false);
        }
        else {
            _drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the fragment reference under fragment_tag, the key that onCreate relies on when
        // it passes savedInstanceState to createCollectionFragment.
        if (_fragment != null) {
            getSupportFragmentManager()
                    .putFragment(outState, "fragment_tag", _fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A rotation that onCreate deferred is completed here by recreating. Analytics, push and
        // gesture setup then wait for the recreated instance.
        if (shouldRecreate()) {
            recreateActivity();
        }
        else {
            if (_analyticsTracker.isOptInDialogRequired()) {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            }
            else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // Push opt-in is reapplied from the stored preference on every resume, so the push
            // service matches that preference after each resume.
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            // Find the root view
            final View root = getWindow().getDecorView();
            // On each resume the gesture listener is rebound to the current decor view and given a
            // fresh external listener.
            _gestureListener.setRoot(root);

            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown(final MotionEvent e) {
                    // Each gesture starts by clearing the flag. A down that hides a visible hud
                    // returns true to consume the touch.
                    _hudAlreadyHidden = false;
                    if ((_hudController != null) && (_hudController.isVisible())) {
                        _hudController.hide();
                        _hudAlreadyHidden = true;
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent e) {
                    final InputMethodManager imm =
                            (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    final View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        focus.clearFocus();
                    }

                    // The tap first drops keyboard focus, then toggles the hud unless the down of
                    // this same gesture already hid it.
                    if ((_hudController != null) && (!_hudAlreadyHidden)) {
                        toggleHud();
                        return true;
                    }
                    return false;
                }
            });

            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
            }

            // A pending nav-to URI is handled only once a context exists, then cleared so it is
            // not replayed on the next resume.
            if ((_navToUri != null) && (_collectionContext != null)) {
                _collectionContext.getNavigationController().handleNavToUri(_navToUri);
                _navToUri = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, which adds the handler in preflight mode.
        if(MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    public void onDrawerItemSelected(final DrawerMenuItem item) {
        switch (item.type) {
            // Navigation to the chosen element is posted with a delay argument of 155 rather than
            // run at once.
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155, false);

                break;
            case SETTINGS:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case SIGN_IN:
                // The same drawer item signs out when signed in and starts sign-in otherwise.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                }
                else {
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        // Web-view sign-in needs a network, so offline users get an alert with
                        // only an OK button.
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(this);
                        }
                        else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.authenticationNoNetwork)
                                    .setPositiveButton(R.string.alert_ok, null);
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    else {
                        NativeAuthenticationFragment.showAuthenticationDialog(this);
                    }
                }
                break;

            case TEST_ACTIVITY:
                final Intent actIntent =
                        new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(actIntent);
                break;
            // Unknown item types return before the drawer is closed; every handled type closes it.
            default :
                return;
        }

        _contentView.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Every touch that reaches the activity goes to the shared gesture detector, whose result
        // is returned unchanged.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resources are released only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }

        if (_hudController != null) {
            _hudController.onDestroy();
        }

        // Null when onCreate returned early, in which case nothing was registered.
        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (_activityNeedsRotation) {
            // The activity is about to be recreated for rotation, so the HUD was never set up.
            return false;
        }

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_article,menu);
        _menu = menu;

        _hudController.setActionBarMenu(menu);

        // Performance builds add six extra items with ids 1 to 6, which onOptionsItemSelected
        // matches by those numbers.
        if (MainApplication.isPerformance()) {
            menu.add(Menu.FIRST, 1, Menu.NONE, "Enable Performance Log");
            menu.add(Menu.FIRST, 2, 1, "Disable Performance Log");
            menu.add(Menu.FIRST, 3, 2, "Write Performance Log");
            menu.add(Menu.FIRST, 4, 3, "Delete Performance Log");
            menu.add(Menu.FIRST, 5, 4, "Write Network Log");
            menu.add(Menu.FIRST, 6, 5, "Write Code Coverage Data");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The fragment handles the item first, then the drawer toggle, which consumes home while
        // the drawer indicator is enabled.
        if(_fragment != null && _fragment.onOptionsItemSelected(item)) {
            return true;
        }

        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        final int itemId = item.getItemId();
        // Home reaches this point only when the toggle declined it, that is, while the up arrow
        // shows. It records an UP referral, then pops the back stack if it has entries. With no
        // entries, it jumps to the first viewable element of the drawer collection; a shell
        // collection, a missing leading chunk or an empty list leaves the view as it is.
        if (itemId == android.R.id.home) {
            final CollectionContext collectionContext = _fragment.getCollectionContext();

            if (collectionContext != null) {
                _referralMetrics.setMetrics(
                        collectionContext.getCollectionElementInFocus(),
                        ReferralMetrics.GestureType.UP);
            }

            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (collectionContext != null) {
                    final Collection collection =
                            _collectionContext.getDrawerCollection();

                    if (!collection.isShell()) {
                        final ISignalingPagedChunk elements =
                                collection.getLeadingChunk();
                        if (elements != null) {
                            final ArrayList<CollectionElement> viewableElements =
                                    new ArrayList<CollectionElement>(
                                            elements.getViewableElements());
                            if (!viewableElements.isEmpty()) {
                                final CollectionElement collectionElement =
                                        viewableElements.get(0);
                                navigateToTlcElement(collectionElement);
                            }
                        }
                    }
                }
            }
            else {
                onBackPressed();
            }
        }
        else if (itemId == R.id.social_share_button) {
            actionSocialShare();
        }
        else if (itemId == R.id.refresh_button) {
            refreshCollection();
        }
        else if (itemId == 1) {
            // Ids 1 to 6 are the performance items added in onCreateOptionsMenu.
            PerformanceLogger.isPerformanceLogEnabled = true;
        }
        else if (itemId == 2) {
            PerformanceLogger.isPerformanceLogEnabled = false;
        }
        else if (itemId == 3) {
            PerformanceLogger.writePerformanceMetricToFile();
        }
        else if (itemId == 4) {
            PerformanceLogger.deletePerformanceMetricFile();
        }
        else if (itemId == 5) {
            PerformanceLogger.writeNetworkLog();
        }
        else if (itemId == 6) {
            GenerateCoverageReport.write();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        // Every branch that reaches here has handled the item.
        return true;
    }

    /**
     * If the user has selected the share menu, send along the current article context.
     */
    private void actionSocialShare() {
        // Nothing is shared when no element is in focus; otherwise the share intent carries this
        // instance's receiver id.
        final CollectionElement ce = getCollectionElementInFocus();
        if (ce != null) {
            startActivity(_socialShareService.getShareIntent(getApplicationContext(), ce, _socialShareReceiverId));
        }
    }

    /**
     * Pops back-stack entries until the fragment shows an element other than the one captured at
     * creation. After each pop it compares elements by identity, reposts itself if the element is
     * unchanged and stops once the back stack is empty. Example: with entries A, E, E (top)
     * showing E, the first run pops to the second E, sees E again and reposts. The next run pops
     * to A and stops.
     */
    private class NavToParentRunnable implements Runnable {
        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(final CollectionElement collectionElement) {
            _currentCollectionElement = collectionElement;
        }

        @Override
        public void run() {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();
                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        DpsLog.d(
                DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));

        // The new intent replaces the stored one, so later getIntent calls, such as the
        // phonegapServer check, see it.
        setIntent(intent);

        final String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // A search runs only when the current publication enables search. The next collection view
        // is ignored for analytics, the term and the element searched from are recorded, and the
        // search intent's LoadAt is pushed onto the back stack.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())
                && MainApplication.getPublication().getCurrent().isSearchEnabled()) {
            _collectionEvents.ignoreNextView();
            _searchEvents.setSearchTerm(intent.getStringExtra(SearchManager.QUERY));
            _searchEvents.trackSearchExecution(_fragment.getCollectionContext().getCollectionElement());

            final LoadAt loadAt =
                    _collectionViewUtils.getLoadAtFromIntent(intent);
            navigateTo(loadAt, null, false);
        }
        else {
            final LoadAt loadAt =
                    _collectionViewUtils.getLoadAtFromIntent(intent);
            // Other intents only update the pending nav-to; among LoadAt types, only sideloading
            // navigates at once.
            if ((loadAt != null) && (loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING)) {
                navigateTo(loadAt, null, false);
            }
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DpsLog.d(
                DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newConfig);

        // With a deferred rotation pending, the activity recreates instead of adjusting; otherwise
        // the drawer toggle updates for the new configuration.
        if (shouldRecreate()) {
            DpsLog.i(DpsLogCategory.ACTIVITY, "Recreating collection activity.");
            recreateActivity();
        }
        else {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * True only when the activity is not paused, the screen is interactive and a rotation is
     * pending.
     */
    private boolean shouldRecreate() {
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final boolean isInteractive;
        // isInteractive exists from API 20, KITKAT_WATCH; earlier releases fall back to
        // isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isInteractive();
        }
        else {
            isInteractive = powerManager.isScreenOn();
        }
        return !isPaused() && isInteractive && _activityNeedsRotation;
    }

    private void recreateActivity() {
        // recreate is posted to the UI thread with a delay argument of 1 instead of being called
        // inside the current lifecycle callback.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1, false);
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // The outgoing fragment's transition view is made visible before the pop.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        _contentView.closeDrawers();

        // In preflight mode, outside phonegapServer previews, a back press with an empty back
        // stack clears the saved preflight orientation and publication and leaves for the drawer
        // activity.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        }
        else {
            super.onBackPressed();
            // Popping brings back the previous fragment under fragment_tag, so the reference and
            // the context are read again from the fragment manager.
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // Back first records a BACK referral and offers the key to the navigation controller;
            // only when that declines does the default key handling run.
            case KeyEvent.KEYCODE_BACK:
                final CollectionContext context = _fragment.getCollectionContext();
                if (context != null) {
                    _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
                    if ((context.getNavigationController() != null) && (context.getNavigationController().handleBackNavigation())) {
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        // Accessibility: only the first activity launch is announced, later events are swallowed
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }
        else {
            // Returning true marks the event as handled, so nothing is announced after the first
            // launch.
            return true;
        }
    }

    private void refreshCollection() {
        // A collection's own grid shows that collection, not the element in focus.
        final CollectionContext context = _fragment.getCollectionContext();
        final CollectionElement element = context != null && _fragment.isShowingOwnBrowsePage()
                ? context.getCollectionElement() : getCollectionElementInFocus();
        // Only collections are refreshed. The update check runs on the background executor, and a
        // shell collection is skipped there.
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }

    /**
     * Reads the focus index of the current scroll position and returns the viewable element at
     * that index. An index outside 0 to size minus 1 gives null: with 5 viewable elements, focus 4
     * returns the last one, while focus -1 or 5 returns null. A fragment without a context also
     * gives null.
     */
    private CollectionElement getCollectionElementInFocus() {
        if (_fragment.getCollectionContext() != null) {
            final CollectionScrollPosition position =
                    _fragment.getCollectionContext().getScrollPositionManager()
                            .getScrollPosition();
            final List<CollectionElement> collectionElements =
                    position.getViewableElements();
            if ((position.getFocusIndex() >= 0)
                    && (position.getFocusIndex() < collectionElements.size())) {
                return collectionElements.get(position.getFocusIndex());
            }
        }
        return null;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * Stores and forwards the context and updates the drawer toggle for its element. A pending
     * nav-to URI is handled at once unless the activity is paused, in which case onResume handles
     * it later.
     */
    public void setCollectionContext(final CollectionContext context) {
        _collectionContext = context;
        if (_drawerView != null) {
            _drawerView.setCollectionContext(context);
        }

        final CollectionElement collectionElement = _collectionContext.getCollectionElement();
        updateDrawerToggle(collectionElement);

        if ((_navToUri != null) && (!isPaused())) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    /**
     * Handles the URI now if resumed with a context; otherwise keeps it as the pending nav-to.
     * While paused, it also starts CollectionActivity in a new task with the finish action, which
     * onCreate turns into an immediate finish for a non-root instance. Any paywall dialog is
     * dismissed in every case.
     */
    public void navigateTo(final Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", uri);

        if (!isPaused() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(uri);
        }
        else {
            _navToUri = uri;
        }

        if (isPaused()) {
            final Intent intent =
                    new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        PaywallDialogFragment.dismissDialog(this);
    }

    public void navigateTo(final LoadAt loadAt, final View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);

        // Flushing starts a fresh CollectionActivity that clears the whole task, carries loadAt as
        // the load_at extra and runs with no enter or exit animation.
        if (flushBackStack) {
            final Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            overridePendingTransition(0, 0);
        }
        else {
            /**
             * If the current fragment isn't resumed, then call it again when the current fragment is resumed
             */
            if ((_fragment != null) && (!_fragment.isResumed())) {
                // addOnce drops the handler after one dispatch, and the replay reuses the original
                // arguments.
                _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                    @Override
                    public void onDispatch(final Void data) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigateTo(loadAt, sharedElement, flushBackStack);
                            }
                        });
                    }
                });
                return;
            }

            final FragmentManager manager = getSupportFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();

            final TransitionInflater inflator = TransitionInflater.from(this);
            Transition trans = null;

            // From Lollipop on, the outgoing fragment fades out after a delay equal to the move
            // transition's duration and fades back in when it reenters.
            if ((_fragment != null) && (inflator != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                // Configure the shared element transition between TOC and article
                trans = inflator.inflateTransition(android.R.transition.move);

                // Add transition for current collection to disappear
                final Fade exit = new Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);

                // Add transition for previous collection to re-appear
                final Fade reenter = new Fade();
                _fragment.setReenterTransition(reenter);
            }

            // _fragment now names the incoming fragment; later reads, including the transition
            // listener below, see this one.
            _fragment = new CollectionFragment();

            if ((inflator != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                if (sharedElement != null) {
                    // A CardView shared element shows its transition view during the move and
                    // hides it again when the return transition ends.
                    if (sharedElement instanceof CardView) {
                        ((CardView)sharedElement).showTransitionView();
                    }
                    _fragment.setSharedElementEnterTransition(trans);

                    // Remove the transition view when we are done transitioning.
                    final Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedReturn);
                    sharedReturn.addListener(new SimpleTransitionListener() {
                        @Override public void onTransitionEnd(final Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    ((CardView)sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
                }
                if (trans != null) {
                    // Remove the transition view when we are done transitioning.
                    trans.addListener(new SimpleTransitionListener() {
                        @Override public void onTransitionEnd(final Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // _fragment is read when the transition ends, so the call
                                    // reaches whichever fragment is current at that moment.
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }
            }

            // Arguments use the load_at key, the same key as the flush intent's extra; a null
            // LoadAt leaves the fragment without arguments.
            if (loadAt != null) {
                final Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // The card's transition view and its transition name pair the outgoing view with the
            // incoming fragment in the transaction.
            if ((sharedElement != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                final View transitionView = ((CardView)sharedElement).getTransitionView();

                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Every non-flushing navigation adds one back-stack entry, which back presses and
            // NavToParentRunnable later pop.
            transaction.addToBackStack(null);
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
            transaction.commit();
        }
    }

    /**
     * Holds the latest startActivityForResult call; a newer call replaces it.
     */
    private class ActivityForResultRequest {
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
        public int requestCode;
    }

    /**
     * When the current collection is the drawer collection, the navigation controller moves to the
     * element and then clears its back stack. It animates only if the top-level collection has
     * horizontal navigation enabled. Otherwise the top-level element gets a scroll position naming
     * the target's content, is persisted in the background and is reopened through a LoadAt with
     * the back stack flushed.
     */
    private void navigateToTlcElement(final CollectionElement collectionElement) {
        final CollectionContext collectionContext =
                _fragment.getCollectionContext();

        if ((collectionContext != null) &&
                collectionContext.getCollection()
                        .equals(collectionContext.getDrawerCollection())) {
            final NavigationController navController =
                    collectionContext.getNavigationController();
            final boolean animate =
                    ((Collection) MainApplication.getPublication().getCurrent()
                            .getTopLevelContent().getContentElement())
                            .isHorizontalNavigationEnabled();
            navController.navTo(collectionElement, animate);
            navController.clearBackStack();
        }
        else {
            final CollectionElement topLevelElement =
                    MainApplication.getPublication().getCurrent()
                            .getTopLevelContent();
            topLevelElement.setScrollPosition(
                    new CollectionScrollPosition(collectionElement
                            .getContentElement().getName()),
                    new NavigationController.ScrollDescriptor(this, false), false);

            topLevelElement.backgroundPersist();

            final LoadAt loadAt = new LoadAt(
                    LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                    topLevelElement.getId(), null, null, collectionContext, null);
            navigateTo(loadAt, null, true);
        }
    }

    /**
     * Posts NavToParentRunnable with the element of the current context, so it keeps popping until
     * that element is no longer shown.
     */
    public void navigateToParent() {
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
    }

    public void toggleHud() {
        if (_hudController != null) {
            _hudController.toggle();
        }
    }

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(final android.support.v7.view.ActionMode mode) {
        // Before Lollipop, the scroll-position handler is registered so that a focus change
        // finishes the action mode; onSupportActionModeFinished removes it.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (_fragment != null)) {
            final CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            }

            _actionMode = mode;
            _isSupportActionModeActive = true;
        }
        // The hud stays shown for the whole action mode on every release and is unlocked when the
        // mode finishes.
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(final android.support.v7.view.ActionMode mode) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (_fragment != null)) {
            final CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }

            _isSupportActionModeActive = false;
        }
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    /**
     * Records the DpsCordovaInterfaceImpl and the request code before starting the activity, so
     * onActivityResult can route the result back.
     */
    public void startActivityForResult(final DpsCordovaInterfaceImpl dpsCordovaInterface, final Intent intent,
                                       final int requestCode, final Bundle options) {
        _activityForResultRequest = new ActivityForResultRequest();
        _activityForResultRequest.dpsCordovaInterface = dpsCordovaInterface;
        _activityForResultRequest.requestCode = requestCode;

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a result whose request code matches the last recorded request is forwarded. The
        // record is kept afterwards, so receiving a result does not consume it.
        if (_activityForResultRequest != null && _activityForResultRequest.requestCode == requestCode) {
            _activityForResultRequest.dpsCordovaInterface.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
