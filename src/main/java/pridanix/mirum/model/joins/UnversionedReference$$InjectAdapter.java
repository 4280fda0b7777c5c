/*
 * Dagger binding that creates UnversionedReference objects and fills their injected instance
 * fields. attach() must run before get() or injectMembers(): it resolves the SignalFactory,
 * BackgroundExecutor and OperationFactory bindings, which getDependencies() reports as
 * member-injection dependencies. get() builds an object through the no-argument constructor and
 * then injects the fields; injectMembers() on its own serves objects that were constructed
 * elsewhere.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The provide key keeps the type parameter while the members key uses the plain class name;
    // false makes the binding non-singleton, so each get() returns a new object.
    super("pridanix.mirum.model.joins.UnversionedReference<T>", "members/pridanix.mirum.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public UnversionedReference get() {
    UnversionedReference result = new UnversionedReference();
    // Without this step the signal factory and executor stay null, and postConstruct() and
    // backgroundPersist() would throw when they dereference them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
