package pridanix.mirum.placeholder;

import pridanix.mirum.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding Binding} for
 * {@link TestSettingsFragment}.
 */
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
  private Binding<PreferencesService> _preferencesService;

  public TestSettingsFragment$$InjectAdapter() {
    // Provide key, members key, not a singleton, and the class that requires the binding.
    super("pridanix.mirum.placeholder.TestSettingsFragment", "members/pridanix.mirum.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key must equal the fully qualified name of PreferencesService, or linking finds no
    // binding.
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("pridanix.mirum.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependencies of a given injection point.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection only, so it goes in the members set and getBindings stays empty.
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Creates a new instance and injects its dependencies.
   */
  @Override
  public TestSettingsFragment get() {
    // A new instance on every call, injected before it is returned.
    TestSettingsFragment result = new TestSettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given
   * instance, satisfying its' dependencies.
   */
  @Override
  public void injectMembers(TestSettingsFragment object) {
    // Requires attach to have run first, or the binding is null.
    object._preferencesService = _preferencesService.get();
  }

}
