package pridanix.mirum.model.joins;

import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates CollectionElement instances and injects their
 * {@link javax.inject.Inject} fields.
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;

    public CollectionElement$$InjectAdapter() {
        // Registers under both the provider key and the members-injection key for
        // CollectionElement. The false argument makes it a non-singleton, so each get() returns a
        // new instance.
        super("pridanix.mirum.model.joins.CollectionElement", "members/pridanix.mirum.model.joins.CollectionElement", false, CollectionElement.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Keys are the fully qualified names of the bound types and must match how those types are
        // bound.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(             "pridanix.mirum.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
    }

    /**
     * Used internally gather all dependencies of the current binding
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
    }

    /**
     * Used internally for Injects with no Constructor Args
     */
    @Override public CollectionElement get() {
        // Uses the no-arg constructor, so the new element starts as persisted. postConstruct() is
        // not called here.
        CollectionElement result = new CollectionElement();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@link javax.inject.Inject} fields in the given instance.
     * This injection does not support method injection.
     */
    @Override public void injectMembers(CollectionElement object) {
        // Only instance fields are set here. The static persistence manager is set by the static
        // injection.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._entityFactory = _entityFactory.get();
    }

}
