package pridanix.mirum.operation.pinning;

import pridanix.mirum.glide.DpsSafeKeyGenerator;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link PinCollectionBrowsePageOperation}'s members.
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {

	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	public PinCollectionBrowsePageOperation$$InjectAdapter() {
		super(null, "members/pridanix.mirum.operation.pinning.PinCollectionBrowsePageOperation",
				false, PinCollectionBrowsePageOperation.class);
	}

	/**
	 * Requests the Bindings for the member's dependencies.
	 *
	 * @param linker            the linker to use for requesting Bindings
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		// Keys are fully qualified class names and must follow any rename of these classes.
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("pridanix.mirum.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("pridanix.mirum.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		// The "members/" key requests FileListDownloadOperation's member injector, so its own
		// @Inject fields get filled too.
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/pridanix.mirum.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Collects the Bindings this adapter depends on.
	 *
	 * @param getBindings       The set of dependencies needed to get an instance (unused here).
	 * @param injectMembersBindings The set in which to collect member dependencies.
	 */
	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		// Every binding from attach must be listed here so the graph can validate it.
		injectMembersBindings.add(_safeKeyGenerator);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any member fields annotated with {@code @Inject}.
	 *
	 * @param object the object in which to inject members.
	 */
	@Override
	public void injectMembers(final PinCollectionBrowsePageOperation object) {
		object._safeKeyGenerator = _safeKeyGenerator.get();
		object._purgeManager = _purgeManager.get();
		// This class's fields are assigned first, and then the superclass members are injected.
		supertype.injectMembers(object);
	}

}
