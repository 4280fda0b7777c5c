/*
 * Injects fields into a PurchaseOperation that already exists instead of creating one. attach
 * resolves the purchasing and entitlement service bindings plus the members binding of Operation.
 * getDependencies reports all three as member-injection dependencies. injectMembers sets the two
 * fields and then delegates to the Operation binding, so superclass fields are filled as well.
 * attach must run before injectMembers.
 */
package pridanix.mirum.operation;

import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation>
    implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject into an instance passed in, never
    // construct one, and false means it is not a singleton.
    super(null, "members/pridanix.mirum.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("pridanix.mirum.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
