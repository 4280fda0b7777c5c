package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.R;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.auth.NativeAuthenticationFragment;
import pridanix.mirum.auth.WebViewAuthenticationFragment;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.purchasing.PurchasingService;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown instead of protected content (or content whose metered previews ran out): the title of
 * what is blocked, the offers that unlock it, and a sign-in button when the project has
 * authentication and the user is signed out. It only offers ways to get an entitlement; it never
 * shows the content itself.
 */
public class PaywallView extends LinearLayout {

    private Collection _collection;
    private ContentElement<?> _contentElement;
    private EntitlementService _entitlementService;
    private AuthenticationModel _authenticationModel;
    private ThreadUtils _threadUtils;
    private BackgroundExecutor _executor;

    private TextView _title;
    private OffersRecyclerView _offersList;
    private OffersAdapter _offersAdapter;
    private View _signInButton;
    private boolean _customGesturesEnabled = false;

    private Operation _offersOperation = null;

    /**
     * Refreshes the offer list once the offers operation is done.
     */
    private final Signal.Handler<Operation<?>> _offersStateHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(Operation<?> operation) {
            if (operation.isDone()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOffers();
                    }
                });
            }
        }
    };

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the paywall to the blocked element (the collection itself for a collection paywall)
     * and asks for its current offers. Purchases go through the offer items, so the settings,
     * purchasing and device services the factory hands over are not kept.
     */
    public void postConstruct(Collection collection, ContentElement contentElement, EntitlementService entitlementService,
                              AuthenticationModel authenticationModel, ThreadUtils threadUtils, BackgroundExecutor executor,
                              SettingsService settingsService, PurchasingService purchasingService, DeviceUtils deviceUtils) {
        _collection = collection;
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;

        _title = (TextView) findViewById(R.id.paywall_title);
        _offersList = (OffersRecyclerView) findViewById(R.id.paywall_offers);
        _signInButton = findViewById(R.id.paywall_sign_in);

        _title.setText(contentElement.getTitle());
        _signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        rebuildOffersAdapter();
        refreshOffers();
        DpsLog.d(DpsLogCategory.PAYWALL, "Paywall for %s in %s", DpsLog.getName(contentElement), DpsLog.getName(collection));
    }

    public void setTitle(String title) {
        _title.setText(title);
    }

    /**
     * True when the paywall lives in the collection view, whose central gesture detector drives
     * the taps and scrolls; false inside a dialog, where the views handle their own touches.
     */
    public void setCustomGesturesEnabled(boolean customGesturesEnabled) {
        if (_customGesturesEnabled != customGesturesEnabled) {
            _customGesturesEnabled = customGesturesEnabled;
            rebuildOffersAdapter();
        }
    }

    private void rebuildOffersAdapter() {
        _offersList.setCustomGesturesEnabled(_customGesturesEnabled);
        _offersAdapter = new OffersAdapter(_contentElement, _customGesturesEnabled, _entitlementService, _executor);
        _offersList.setAdapter(_offersAdapter);
    }

    private void refreshOffers() {
        if (_offersOperation != null) {
            _offersOperation.getStateChangeSignal().remove(_offersStateHandler);
        }
        _offersOperation = _contentElement.refreshOffers();
        _offersOperation.getStateChangeSignal().add(_offersStateHandler);
        if (_offersOperation.isDone()) {
            showOffers();
        }
    }

    private void showOffers() {
        _offersAdapter.setOffers(_entitlementService.getExistingOffers(_contentElement));
    }

    /**
     * Shows the sign-in button only while signing in is possible and not done.
     */
    public void updateAuthenticationState() {
        boolean canSignIn = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
        _signInButton.setVisibility(canSignIn ? VISIBLE : GONE);
    }

    private void signIn() {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            DpsLog.e(DpsLogCategory.PAYWALL, "Cannot sign in from a paywall outside an activity");
            return;
        }
        if (_authenticationModel.isAuthenticationUsingWebView()) {
            WebViewAuthenticationFragment.showAuthenticationDialog((Activity) context);
        } else {
            NativeAuthenticationFragment.showAuthenticationDialog((Activity) context);
        }
    }

    /**
     * Stops listening to the offers request.
     */
    public void onDestroy() {
        if (_offersOperation != null) {
            _offersOperation.getStateChangeSignal().remove(_offersStateHandler);
            _offersOperation = null;
        }
    }
}
