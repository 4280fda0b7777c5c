/*
 * Dagger binding that supplies LayoutCardTemplate objects through the package-private no-argument
 * constructor; it injects no instance fields and is not a singleton.
 */
package pridanix.mirum.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("pridanix.mirum.model.joins.LayoutCardTemplate", "members/pridanix.mirum.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    // That constructor marks the object as already persisted, so persist() on it writes nothing.
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
