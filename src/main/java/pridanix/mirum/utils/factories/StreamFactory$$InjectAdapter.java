/*
 * Dagger binding that supplies StreamFactory: get builds one with the no-argument constructor,
 * there are no fields to inject, and the true flag passed to the base class marks the binding as a
 * singleton.
 */
package pridanix.mirum.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code pridanix.mirum.utils.factories.StreamFactory}.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
        implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("pridanix.mirum.utils.factories.StreamFactory",
        "members/pridanix.mirum.utils.factories.StreamFactory", true,
        StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }
}
