/*
 * Dagger binding that supplies ScrollerFactory: get builds one with the no-argument constructor,
 * and the true flag passed to the base class marks the binding as a singleton.
 */
package pridanix.mirum.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code pridanix.mirum.utils.factories.ScrollerFactory}.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
        implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("pridanix.mirum.utils.factories.ScrollerFactory",
        "members/pridanix.mirum.utils.factories.ScrollerFactory", true,
        ScrollerFactory.class);
  }

  @Override public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }
}
