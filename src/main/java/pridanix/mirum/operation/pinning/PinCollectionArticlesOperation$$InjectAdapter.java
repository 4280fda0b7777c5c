package pridanix.mirum.operation.pinning;

import pridanix.mirum.collectionview.pinning.PinUtils;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link PinCollectionArticlesOperation}'s members.
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {

	private Binding<PurgeManager> _purgeManager;
	private Binding<ExceptionUtils> _exceptionUtils;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;

	public PinCollectionArticlesOperation$$InjectAdapter() {
		super(null, "members/pridanix.mirum.operation.pinning.PinCollectionArticlesOperation",
				false, PinCollectionArticlesOperation.class);
	}

	/**
	 * Requests the Bindings for the member's dependencies.
	 *
	 * @param linker            the linker to use for requesting Bindings
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		// Binding keys are fully qualified class names. Renaming or moving a dependency class
		// means changing these strings.
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("pridanix.mirum.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("pridanix.mirum.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		// The "members/" key asks for the member injector of Operation, not for an Operation
		// instance.
		supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Collects the Bindings this adapter depends on.
	 *
	 * @param getBindings       The set of dependencies needed to get an instance (unused here).
	 * @param injectMembersBindings The set in which to collect member dependencies.
	 */
	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		// Every binding requested in attach is listed here so the graph can check that it is
		// present.
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_exceptionUtils);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any member fields annotated with {@code @Inject}.
	 *
	 * @param object the object in which to inject members.
	 */
	@Override
	public void injectMembers(final PinCollectionArticlesOperation object) {
		object._purgeManager = _purgeManager.get();
		object._exceptionUtils = _exceptionUtils.get();
		object._pinUtils = _pinUtils.get();
		// Subclass fields are set first, and then Operation's own members are injected.
		supertype.injectMembers(object);
	}

}
