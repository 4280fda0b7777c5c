/*
 * Creates PinManager instances for a Dagger object graph. The constructor registers the provide
 * key and the "members/" key, flags the binding as a singleton and names PinManager as the class
 * that needs it. attach looks up one binding for each of the ten constructor dependencies.
 * getDependencies reports those bindings to the graph, and get builds a PinManager from their
 * values. attach must run before get or getDependencies, because the binding fields stay null
 * until it does.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ActivityLifecycleService;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.ExceptionUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A provider for {@link PinManager}
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager>
{
	/**
	 * Each field is filled only by attach. Declaration order here is unrelated to the
	 * constructor's parameter order.
	 */
	private Binding<BackgroundExecutor> executor;
	private Binding<NetworkUtils> networkUtils;
	private Binding<ActivityLifecycleService> activityLifecycleService;
	private Binding<DatabaseUtils> databaseUtils;
	private Binding<ExceptionUtils> exceptionUtils;
	private Binding<CollectionEvents> collectionEvents;
	private Binding<OperationFactory> operationFactory;
	private Binding<SignalFactory> signalFactory;
	private Binding<PinUtils> pinUtils;
	private Binding<PreferencesService> preferenceService;

	public PinManager$$InjectAdapter()
	{
		// The true argument flags the binding as a singleton. PinManager.class is recorded as the
		// class that requires it.
		super("pridanix.mirum.collectionview.pinning.PinManager", "members/pridanix.mirum.collectionview.pinning.PinManager", true, PinManager.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Each lookup is keyed by the dependency's fully qualified class name, names PinManager as
		// the requester, and loads through this adapter's class loader. The cast is unchecked
		// because requestBinding returns a wildcard binding.
		operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
		executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
		networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
		activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pridanix.mirum.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
		databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
		preferenceService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
		collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
		exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("pridanix.mirum.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
		pinUtils = (Binding<PinUtils>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All ten bindings are reported as get-time dependencies, so the linker can make sure each
		// one resolves before get is called. None are listed for member injection.
		getBindings.add(operationFactory);
		getBindings.add(executor);
		getBindings.add(signalFactory);
		getBindings.add(networkUtils);
		getBindings.add(activityLifecycleService);
		getBindings.add(databaseUtils);
		getBindings.add(preferenceService);
		getBindings.add(collectionEvents);
		getBindings.add(exceptionUtils);
		getBindings.add(pinUtils);
	}

	@Override
	public PinManager get()
	{
		// Arguments must follow PinManager's constructor order (operationFactory, executor,
		// signalFactory, …), not the order the fields are declared in. Swapping two arguments of
		// different types fails to compile; mismatched ordering elsewhere would be caught only by
		// the types.
		PinManager result = new PinManager(operationFactory.get(),
				executor.get(),
				signalFactory.get(),
				networkUtils.get(),
				activityLifecycleService.get(),
				databaseUtils.get(),
				preferenceService.get(),
				collectionEvents.get(),
				exceptionUtils.get(),
				pinUtils.get());

		return result;
	}
}
