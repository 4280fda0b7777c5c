/*
 * Injects BrowseView's three dependency fields through Dagger's linker-based bindings. attach
 * looks up one binding per dependency by its string key, and getDependencies reports those
 * bindings so the graph can link them. injectMembers then copies each binding's value into the
 * view and passes the view on to the DpsRecyclerView members binding. attach has to run before
 * injectMembers, because the binding fields stay null until then.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.collectionview.view.DpsRecyclerView;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unused")
public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {

    public BrowseView$$InjectAdapter() {
        // Registered only under a members-injection key, with no provide key and not as a
        // singleton; BrowseView.class is passed as the requiring type.
        super(null, "members/pridanix.mirum.browseview.view.BrowseView", false, pridanix.mirum.browseview.view.BrowseView.class);
    }

    private Binding<BackgroundExecutor> _executor;

    private Binding<CollectionEvents> _collectionEvents;
    private Binding<DeviceUtils> _deviceUtils;

    private Binding<DpsRecyclerView> supertype;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {

        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());

        // The members/ prefix asks for the superclass's field-injection binding rather than a
        // provided instance, so DpsRecyclerView's own injected fields get filled as well.
        supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/pridanix.mirum.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_deviceUtils);

        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BrowseView object) {

        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._deviceUtils = _deviceUtils.get();

        // Also inject the members declared by the superclass
        supertype.injectMembers(object);

    }

}
