/*
 * Fills DistilledCardTemplate's static SignalFactory. attach requests the binding from the linker,
 * and inject copies the provided factory into the static field that every template constructor
 * depends on.
 */
package pridanix.mirum.model;

import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
      DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
