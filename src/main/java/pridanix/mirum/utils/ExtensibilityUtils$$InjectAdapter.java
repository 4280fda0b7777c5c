/*
 * Lets the linker supply the singleton ExtensibilityUtils. get calls the no-argument constructor
 * and then injectMembers, which sets the preferences-service field from the binding that attach
 * requested. Because the service arrives through a field rather than the constructor,
 * getDependencies lists it under members injection.
 */
package pridanix.mirum.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton pridanix.mirum.utils.ExtensibilityUtils}
 */
public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    super("pridanix.mirum.utils.ExtensibilityUtils", "members/pridanix.mirum.utils.ExtensibilityUtils", true, ExtensibilityUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", ExtensibilityUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public ExtensibilityUtils get() {
    ExtensibilityUtils result = new ExtensibilityUtils();
    // Injection must follow construction; until it runs, the preferences field is null and
    // isExtensibilityEnabled would throw a NullPointerException when it dereferences it.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }
}
