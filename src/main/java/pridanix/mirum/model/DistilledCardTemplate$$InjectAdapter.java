/*
 * Lets Dagger create DistilledCardTemplate objects. get calls the no-argument constructor with
 * nothing to inject, and since the binding is non-singleton, each call returns a new template.
 */
package pridanix.mirum.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("pridanix.mirum.model.DistilledCardTemplate", "members/pridanix.mirum.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }

}
