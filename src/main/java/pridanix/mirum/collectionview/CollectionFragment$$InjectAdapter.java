package pridanix.mirum.collectionview;

import pridanix.mirum.collectionview.controller.CollectionViewUtils;
import pridanix.mirum.collectionview.controller.ViewControllerFactory;
import pridanix.mirum.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides {@link CollectionFragment} instances and injects their {@code @Inject}-annotated members.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
        implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<SignalFactory> _signalFactory;

    public CollectionFragment$$InjectAdapter() {
        // The first key is the provide key and the second the members-injection key. false marks
        // the binding as non-singleton, so every get() builds a new fragment.
        super("pridanix.mirum.collectionview.CollectionFragment", "members/pridanix.mirum.collectionview.CollectionFragment",
                false, CollectionFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time.
     *
     * @param linker The linker that can be used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names and must match what the object graph provides.
        // CollectionFragment.class names the requester when a binding is missing.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pridanix.mirum.collectionview.controller.ViewControllerFactory",
                CollectionFragment.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller" +
                ".CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory",
                CollectionFragment.class, getClass().getClassLoader());
    }

    /**
     * Tells the object graph what we need injected to satisfy all our injections.
     *
     * @param getBindings List of bindings to provide requirements for.
     * @param injectMembersBindings List of bindings that need their members provided.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field injections, since the fragment has a no-argument constructor. That
        // is why nothing goes into getBindings.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_signalFactory);
    }

    /**
     * Returns a new {@link CollectionFragment} that has all
     * constructor and members injections resolved.
     */
    @Override
    public CollectionFragment get() {
        CollectionFragment result = new CollectionFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects all our dependencies into a given {@link CollectionFragment}.
     *
     * @param object The {@link CollectionFragment} we're injecting in to.
     */
    @Override
    public void injectMembers(CollectionFragment object) {
        // Requires attach to have run first. The fragment's fields must be visible from this
        // package because they are assigned directly.
        object._controllerFactory = _controllerFactory.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._signalFactory = _signalFactory.get();
    }
}
