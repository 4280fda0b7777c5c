/*
 * Dagger binding that creates PrefetchManager instances. attach looks up the bindings for its
 * three constructor arguments by class-name key, getDependencies reports them, and get builds a
 * PrefetchManager from their current values. get relies on attach having run first, since the
 * three fields are null until then.
 */
package pridanix.mirum.operation.prefetch;

import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrefetchManager$$InjectAdapter extends Binding<PrefetchManager> implements Provider<PrefetchManager> {
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<PreferencesService> preferencesService;

  public PrefetchManager$$InjectAdapter() {
    // Registers the provide key and members key for PrefetchManager; the true flag marks the
    // binding as a singleton, in line with the @Singleton annotation on the class.
    super("pridanix.mirum.operation.prefetch.PrefetchManager", "members/pridanix.mirum.operation.prefetch.PrefetchManager", true, PrefetchManager.class);
  }

  @Override
  public void attach(Linker linker) {
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", PrefetchManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", PrefetchManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", PrefetchManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(preferencesService);
  }

  @Override
  public PrefetchManager get() {
    // Argument order matches the PrefetchManager constructor: factory, executor, preferences.
    PrefetchManager result = new PrefetchManager(operationFactory.get(), executor.get(), preferencesService.get());
    return result;
  }
}
