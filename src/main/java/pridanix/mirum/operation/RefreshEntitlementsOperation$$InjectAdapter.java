/*
 * Injects fields into a RefreshEntitlementsOperation that already exists instead of creating one.
 * attach resolves the entitlement and logging service bindings and the members binding of
 * Operation. getDependencies lists all three as member-injection dependencies. injectMembers
 * assigns both services and then hands the object to the Operation binding for its superclass
 * fields. attach must run before injectMembers.
 */
package pridanix.mirum.operation;

import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation>
    implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // With a null provide key this binding cannot create instances, and false keeps it from being
    // treated as a singleton.
    super(null, "members/pridanix.mirum.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("pridanix.mirum.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    // Superclass members are injected last, after both service fields of this class are assigned.
    supertype.injectMembers(object);
  }
}
