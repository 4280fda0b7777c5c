/*
 * Supplies PersistenceUtils to Dagger as a singleton binding. get only calls the no-argument
 * constructor, so nothing is linked or reported as a dependency.
 */
package pridanix.mirum.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
    implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("pridanix.mirum.operation.PersistenceUtils", "members/pridanix.mirum.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }
}
