/*
 * Lets Dagger build the singleton OperationManager. attach resolves the BackgroundExecutor
 * binding, getDependencies reports it as a get dependency, and get passes that executor to the
 * constructor. attach must run before get, because executor stays null until then.
 */
package pridanix.mirum.operation;

import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
    implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("pridanix.mirum.operation.OperationManager", "members/pridanix.mirum.operation.OperationManager", true, OperationManager.class);
  }

  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }

  @Override
  public OperationManager get() {
    // Each new manager starts a UUID prefetch on the executor, and the true flag in the
    // constructor above marks this binding as a singleton.
    OperationManager result = new OperationManager(executor.get());
    return result;
  }
}
