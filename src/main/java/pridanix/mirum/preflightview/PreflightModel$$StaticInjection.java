/*
 * Fills the static PreflightModel._signalFactory field: attach requests the SignalFactory binding,
 * and inject copies its value into that field, which must happen before any PreflightModel is
 * constructed.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injector class for the PreflightModel class
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class PreflightModel$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        PreflightModel._signalFactory = _signalFactory.get();
    }
}
