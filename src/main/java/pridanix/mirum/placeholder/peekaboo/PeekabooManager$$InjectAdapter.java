/*
 * Dagger binding that builds PeekabooManager. attach asks the linker for the Context and
 * PreferencesService bindings, and getDependencies reports both. get then passes their current
 * values to the constructor, so attach must run before get.
 */
package pridanix.mirum.placeholder.peekaboo;

import pridanix.mirum.utils.PreferencesService;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The two strings are the provider and members keys, and true marks the binding as a
    // singleton, matching the class's @Singleton annotation.
    super("pridanix.mirum.placeholder.peekaboo.PeekabooManager", "members/pridanix.mirum.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  @Override
  public PeekabooManager get() {
    // Creates a new manager on each call. Sharing a single instance relies on the singleton flag
    // given to the superclass.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }
}
