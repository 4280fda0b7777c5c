/*
 * Wires the paywall dialog's four injected fields through Dagger's linker. attach resolves each
 * dependency's binding by its key string. getDependencies reports those bindings as
 * members-injection needs so the graph can check them. get and injectMembers then read one value
 * from each binding into the fragment. attach must run first, because until it does the binding
 * fields are null.
 */
package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An inject adapter for PaywallDialogFragment
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment> implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DatabaseUtils> _databaseUtils;

    public PaywallDialogFragment$$InjectAdapter() {
        // The provide key and the "members/" key both name the fragment. The false argument marks
        // it as not a singleton, so every get() builds a new fragment.
        super("pridanix.mirum.collectionview.paywall.PaywallDialogFragment", "members/pridanix.mirum.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members set, not the get set, because they are filled into fields
        // after construction rather than passed to a constructor.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PaywallDialogFragment get() {
        // The fragment is built with its no-argument constructor and only then has its fields
        // filled, so it is never handed out half-injected.
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PaywallDialogFragment object) {
        // Fields are assigned directly, which works because the fragment declares them
        // package-private in this same package.
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
