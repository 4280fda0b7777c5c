/*
 * Injects the members of SharedResourcesDownloadOperationBucket for Dagger. attach resolves the
 * OperationFactory binding and the OperationBucket members binding. getDependencies lists both for
 * members injection. injectMembers assigns the factory and then lets the superclass binding inject
 * the inherited fields.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
	private Binding<OperationFactory> _operationFactory;
	private Binding<OperationBucket> supertype;

	public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
		// A null provide key with a "members/" key means this binding only injects fields into
		// existing instances and never constructs them.
		super(null, "members/pridanix.mirum.operation.article.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>)linker.requestBinding("pridanix.mirum.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
		supertype = (Binding<OperationBucket>)linker.requestBinding("members/pridanix.mirum.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourcesDownloadOperationBucket object) {
		// The package-private _operationFactory field can be set directly from this adapter in the
		// same package.
		object._operationFactory = _operationFactory.get();
		// Superclass members are injected after the subclass's own field.
		supertype.injectMembers(object);
	}
}
