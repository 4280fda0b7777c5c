/*
 * Fills SignalingHashMap's static _signalFactory for Dagger. attach looks up the SignalFactory
 * binding, and inject then writes that binding's instance into the static field, so attach must
 * run first.
 */
package pridanix.mirum.signal.collection;

import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
