/*
 * Injects the members of SharedResourceJsonDownloadOperation for Dagger. attach resolves the
 * EntitlementService binding and the members binding of FileListDownloadOperation. getDependencies
 * reports both as members-injection dependencies. injectMembers sets the entitlement field and
 * then lets the superclass binding fill the inherited fields.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<FileListDownloadOperation> supertype;

	public SharedResourceJsonDownloadOperation$$InjectAdapter() {
		// A null provide key with a "members/" key registers this binding for members injection
		// only, not for constructing instances.
		super(null, "members/pridanix.mirum.operation.article.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/pridanix.mirum.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourceJsonDownloadOperation object) {
		// The target field is package-private, which lets this adapter in the same package assign
		// it directly.
		object._entitlementService = _entitlementService.get();
		// Inherited fields are injected through the FileListDownloadOperation members binding
		// after the subclass's own field.
		supertype.injectMembers(object);
	}
}
