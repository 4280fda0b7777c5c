/*
 * Dagger binding that supplies BindingsFactory by calling its no-argument constructor, so no
 * dependencies or members are injected.
 */
package pridanix.mirum.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {
  public BindingsFactory$$InjectAdapter() {
    super("pridanix.mirum.content.overlays.binding.BindingsFactory", "members/pridanix.mirum.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }

  @Override
  public BindingsFactory get() {
    // Each call to get builds a fresh instance.
    BindingsFactory result = new BindingsFactory();
    return result;
  }
}
