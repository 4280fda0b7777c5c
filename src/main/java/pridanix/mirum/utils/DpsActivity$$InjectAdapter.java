/*
 * Tells the linker how to fill the injected purchasing service into an existing DpsActivity.
 * attach resolves the binding by its key, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies its value into the activity's field.
 */
package pridanix.mirum.utils;

import pridanix.mirum.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // The null provide key and the false singleton flag mean this binding only fills fields of an
    // activity that already exists and never constructs one.
    super(null, "members/pridanix.mirum.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("pridanix.mirum.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }
}
