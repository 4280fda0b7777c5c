/*
 * Builds the app's views and the collection fragment for activities, mostly by inflating layout
 * resources and casting the root to the expected view class. The injected services are handed on
 * to the views that need them through their postConstruct calls, so the injection adapter must
 * fill those fields before the create methods run. Most methods inflate without attaching to a
 * parent and leave it to the caller to add the result. The video methods instead inflate straight
 * into the given group, and the collection container also sets margins for the system bars before
 * it is returned.
 */
package pridanix.mirum.utils.factories;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionFragment;
import pridanix.mirum.collectionview.paywall.PaywallView;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.collectionview.pinning.PinView;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.collectionview.view.CollectionDrawerLayout;
import pridanix.mirum.collectionview.view.CollectionView;
import pridanix.mirum.collectionview.view.EntityView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.ScrollView2D;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.enums.Orientation;
import pridanix.mirum.purchasing.PurchasingService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    /**
     * Filled after construction by the injection adapter, not by the constructor, so each stays
     * null until then.
     */
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    PinManager _pinManager;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    PurchasingService _purchasingService;

    /**
     * Does nothing itself; a ViewFactory created directly with new has every service field null,
     * so its postConstruct calls would pass nulls.
     */
    @Inject
    public ViewFactory()
    {

    }

    /**
     * With a null root the inflater returns the layout's top view with no parent and no layout
     * params built from the XML, so the caller supplies them when adding it; the cast fails if
     * that top view is not a ScrollView2D.
     */
    public ScrollView2D createScrollView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ScrollView2D scrollView2D =
                (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
        return scrollView2D;
    }

    /**
     * With a non-null group and no attach flag, the inflater adds the layout's views to the group
     * itself, so nothing is returned, and a second call adds them again.
     */
    public void inflateVideoOverlayView(Context context, ViewGroup overlay){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_overlay, overlay);

    }

    public void inflateVideoControls(Context context, ViewGroup controls){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_controls, controls);

    }

    public ViewGroup createFullscreenVideoView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_fullscreen_video, null);
        return view;
    }

    /**
     * Built in code rather than inflated, with the activity as its context.
     */
    public ArticleView createArticleView(Activity activity) {

        ArticleView articleView = new ArticleView(activity);
        return articleView;
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EntityView myView = (EntityView) inflater.inflate(R.layout.view_browse_view_container, null);
        return myView;

    }

    /**
     * Passing the parent with attachToRoot false builds the XML's layout params for that parent
     * type but leaves the view unattached; postConstruct runs before the view is returned.
     */
    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(R.layout.view_splash_screen, parent, false);
        splashScreenView.postConstruct();
        return splashScreenView;
    }

    /**
     * Besides the collection and element, seven injected services go to postConstruct, and they
     * arrive as null if injection has not run.
     */
    public PaywallView createPaywallView(Activity activity, ViewGroup parent, Collection collection, ContentElement contentElement) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView paywallView = (PaywallView) inflater.inflate(R.layout.view_paywall, parent, false);
        paywallView.postConstruct(collection, contentElement, _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils);
        return paywallView;
    }

    /**
     * Unlike the splash, paywall and pin views, this view gets no postConstruct step.
     */
    public UpdatePill createUpdatePill(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePill = (UpdatePill) inflater.inflate(R.layout.view_update_pill, parent, false);

        return updatePill;
    }

    public PinView createPinView(Activity activity, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView pinView = (PinView) inflater.inflate(R.layout.view_pin_button, parent, false);
        pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents);
        return pinView;
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionView frag = (CollectionView) inflater.inflate(R.layout.fragment_collection, null);
        return frag;

    }

    /**
     * Margins are changed in place on a view that has no parent yet, so they apply at its first
     * layout. Example: a 24-pixel status bar gives the drawer and toolbar a 24-pixel top margin. A
     * landscape phone with a 48-pixel navigation bar then gets a 48-pixel right margin on the app
     * bar, while portrait or tablet puts the bar height on the drawer's bottom margin instead.
     * With TalkBack on, that extra margin is 0.
     */
    public CollectionDrawerLayout createCollectionViewContainer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout collectionViewContainer = (CollectionDrawerLayout) inflater.inflate(R.layout.activity_collection, null);

        //offset the status bar
        int statusBarHeight = _deviceUtils.getStatusBarHeight();
        View drawer = collectionViewContainer.findViewById(R.id.drawer);
        // These casts rely on the layout's nesting: the drawer inside a DrawerLayout, the toolbar
        // inside an AppBarLayout and the app bar inside a FrameLayout. Any other parent type
        // throws ClassCastException.
        DrawerLayout.LayoutParams drawerLayoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
        drawerLayoutParams.topMargin = statusBarHeight;

        View toolbar = collectionViewContainer.findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarParams.topMargin = statusBarHeight;

        //If we're in landscape and it isn't a tablet (phone), we need to offset with a margin instead
        //because the contents are aligned along the right of the screen
        if (Orientation.LANDSCAPE == _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet()) {
            View appBar = collectionViewContainer.findViewById(R.id.app_bar_layout);
            FrameLayout.LayoutParams appBarLayoutParams = (FrameLayout.LayoutParams) appBar.getLayoutParams();

            //only add a margin if talkback isn't enabled...for accessibility
            appBarLayoutParams.rightMargin =
                    _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarWidth();
        } else {//portrait mode + tablets
            drawerLayoutParams.bottomMargin =
                    _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarHeight();
        }

        return collectionViewContainer;
    }

    /**
     * With no saved state a new fragment is added. After recreation the fragment is looked up in
     * the bundle under collectionId, and a new one is added only if that lookup returns null, so
     * an existing fragment is not added twice.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity,
                                                       Bundle savedInstanceState,
                                                       String collectionId){

        CollectionFragment collectionFragment = null;

        if (savedInstanceState == null) {
            collectionFragment = addFragment(activity, collectionId);
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            collectionFragment = (CollectionFragment) fragmentManager.getFragment(savedInstanceState, collectionId);
            if(collectionFragment == null){
              collectionFragment = addFragment(activity, collectionId);
            }
        }

        return collectionFragment;
    }

    /**
     * Adds the fragment to collection_container tagged with collectionId. commit only schedules
     * the transaction, so the returned fragment is not yet attached.
     */
    private CollectionFragment addFragment(FragmentActivity collectionActivity, String collectionId) {
        FragmentManager fragmentManager = collectionActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        CollectionFragment collectionFragment = new CollectionFragment();
        transaction.add(R.id.collection_container, collectionFragment, collectionId);
        transaction.commit();

        return collectionFragment;
    }
}
