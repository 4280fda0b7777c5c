/*
 * Sets ContentElement's static ModelObjectCache. attach requests its binding from the linker, and
 * inject, which needs attach to have run, copies the provided instance into the static field that
 * the cache lookups read.
 */
package pridanix.mirum.model;

import pridanix.mirum.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {

  private Binding<ModelObjectCache> _modelObjectCache;
  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("pridanix.mirum.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
      ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
