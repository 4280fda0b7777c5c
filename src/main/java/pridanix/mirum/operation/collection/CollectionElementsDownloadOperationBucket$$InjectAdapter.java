/*
 * Dagger members injector for CollectionElementsDownloadOperationBucket: attach looks up the
 * OperationFactory binding and the OperationBucket members binding, getDependencies reports both
 * for graph validation, and injectMembers fills the bucket's factory field and then runs the
 * superclass injection. attach must run before injectMembers, because both binding fields stay
 * null until then.
 */
package pridanix.mirum.operation.collection;

import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class that Dagger uses to inject dependencies into CollectionElementsDownloadOperationBucket.
 *
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter
extends Binding<CollectionElementsDownloadOperationBucket>
implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // The provider key is null and the singleton flag is false, so this binding only injects
    // members into instances created elsewhere; this matches the class not implementing Provider.
    super(null, "members/pridanix.mirum.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("pridanix.mirum.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    // The superclass members binding is requested so that fields declared on OperationBucket are
    // injected as well.
    supertype = (Binding<OperationBucket>)linker.requestBinding("members/pridanix.mirum.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    // The subclass field is assigned first and the superclass members are injected afterwards, so
    // one call leaves the whole object fully injected.
    supertype.injectMembers(object);
  }

}
