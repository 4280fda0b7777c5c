/*
 * Shows a full-screen paywall for one collection and closes it once the user signs in or gains an
 * entitlement to that collection. showDialog passes only the collection id through the arguments
 * bundle. onAttach injects the services, and onCreateDialog reloads the collection, builds the
 * paywall view and subscribes two handlers to the authentication and entitlement signals.
 * onDestroyView unsubscribes both, so the handlers act only while the dialog's view exists.
 */
package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.MainApplication;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Collection;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class PaywallDialogFragment extends DialogFragment {
    // Private members
    private Collection _collection = null;
    private PaywallView _paywallView = null;

    // Injected members
    @Inject ViewFactory _viewFactory;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Static convenience method for displaying this Dialog.
     *
     * @param activity Should support FragmentManager
     */
    public static void showDialog(final Activity activity, final Collection collection) {
        // A null activity or a missing fragment manager makes the call do nothing.
        FragmentManager mgr = (activity == null) ? null : activity.getFragmentManager();
        // The fixed tag limits the screen to one paywall. executePendingTransactions commits the
        // show at once, so a second quick call already finds the tag and returns. The collection
        // must be non-null, since its id is read unconditionally.
        if (mgr != null && mgr.findFragmentByTag("PaywallDialog") == null) {
            final PaywallDialogFragment dialog = new PaywallDialogFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("collectionId", collection.getId());
            dialog.setArguments(bundle);
            dialog.show(mgr, "PaywallDialog");
            mgr.executePendingTransactions();
        }
    }

    public static void dismissDialog(final Activity activity) {
        FragmentManager mgr = (activity == null) ? null : activity.getFragmentManager();
        if(mgr != null) {
            DialogFragment dialog = (DialogFragment) mgr.findFragmentByTag("PaywallDialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Injection happens on attach because onCreateDialog, which runs later, uses every
        // injected field.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();

        //Get Collection from bundle, and initialize paywall
        if (bundle == null) throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        String s = bundle.getString("collectionId");
        if (s == null) throw new IllegalStateException("Bundle should contain a Collection Id");
        // Only the id travels in the bundle, so a recreated fragment rebuilds its collection from
        // that id here.
        _collection = _databaseUtils.getCollection(s);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);
        // These registrations are paired with the removals in onDestroyView. Adding one without
        // the other leaves the signal holding a handler for a closed dialog.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        _paywallView.updateAuthenticationState();
        dialog.setContentView(_paywallView);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // Only an isSignedIn change counts, and only when the model now reports signed in,
                // so signing out leaves the paywall up.
                if (change.getPropertyName().equals("isSignedIn")) {
                    if(_authenticationModel.isSignedIn()) {
                        // The state-loss variant lets the dismissal go through even if the
                        // activity has already saved its state.
                        PaywallDialogFragment.this.dismissAllowingStateLoss();
                    }
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // Dismisses when any changed entitlement is one of the collection's product ids. For
            // example, changes ["a","b"] against product ids ["b","c"] share "b", so the paywall
            // closes, while ["a"] leaves it open. A null collection never dismisses.
            if(_collection != null && !Collections.disjoint(data, _collection.getProductIds())) {
                PaywallDialogFragment.this.dismissAllowingStateLoss();
            }
        }
    };
}
