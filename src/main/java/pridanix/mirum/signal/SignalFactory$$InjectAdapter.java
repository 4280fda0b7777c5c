/*
 * A Dagger binding that supplies SignalFactory through its no-argument constructor. The true flag
 * passed to Binding marks it as a singleton binding, and get builds a new instance on each call.
 */
package pridanix.mirum.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("pridanix.mirum.signal.SignalFactory", "members/pridanix.mirum.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }
}
