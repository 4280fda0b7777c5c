/*
 * Lets the Dagger object graph fill in the injected field of a RefreshOffersOperation that the
 * caller builds itself. attach looks up the EntitlementService binding and the members binding of
 * the Operation superclass. getDependencies reports both so the linker can resolve them.
 * injectMembers then sets the field and hands the same object to the superclass binding, so attach
 * must have run first.
 */
package pridanix.mirum.operation;

import pridanix.mirum.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for {@link RefreshOffersOperation}
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public RefreshOffersOperation$$InjectAdapter() {
        // A null provide key means the graph never constructs this operation; it only injects
        // members into one built with an element.
        super(null, "members/pridanix.mirum.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshOffersOperation object) {
        object._entitlementService = _entitlementService.get();
        // Superclass members are injected after this class's own field, which covers any injected
        // fields that Operation itself declares.
        supertype.injectMembers(object);
    }
}
