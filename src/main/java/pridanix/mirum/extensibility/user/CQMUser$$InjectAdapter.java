/*
 * Dagger binding that builds and fills CQMUser. attach resolves bindings for the three injected
 * fields and for the CQMCordovaPlugin members. getDependencies reports those bindings to the
 * graph. get constructs an instance and calls injectMembers, which copies the resolved values into
 * the fields. attach must run before get or injectMembers, because the bindings stay null until
 * then.
 */
package pridanix.mirum.extensibility.user;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.extensibility.CQMCordovaPlugin;
import pridanix.mirum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for CQMUser.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMUser$$InjectAdapter() {
        // The first key provides CQMUser instances and the second key injects its members. false
        // marks the binding as not a singleton.
        super("pridanix.mirum.extensibility.user.CQMUser", "members/pridanix.mirum.extensibility.user.CQMUser", false, CQMUser.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
        // The two extra flags make this a members-only link to the superclass. That link does not
        // fail even though CQMCordovaPlugin declares no injected fields.
        supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/pridanix.mirum.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings count as members dependencies, and none count as get dependencies,
        // because get uses the no-argument constructor.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CQMUser get() {
        CQMUser result = new CQMUser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CQMUser object) {
        object._entitlementService = _entitlementService.get();
        object._authenticationModel = _authenticationModel.get();
        object._networkUtils = _networkUtils.get();
        // Superclass members are injected after the subclass fields are set.
        supertype.injectMembers(object);
    }
}
