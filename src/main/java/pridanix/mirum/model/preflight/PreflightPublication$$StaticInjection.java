/*
 * Sets PreflightPublication's static SignalFactory field from the object graph; attach must
 * resolve the binding through the linker before inject reads its value into the static field.
 */
package pridanix.mirum.model.preflight;

import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightPublication$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        PreflightPublication._signalFactory = _signalFactory.get();
    }

}
