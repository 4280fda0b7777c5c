/*
 * Fills UpdatePill's single injected field: attach resolves the BackgroundExecutor binding by key,
 * getDependencies lists it for linking, and injectMembers assigns its value. It has no superclass
 * binding, so only this one field is set.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unused")
public final class UpdatePill$$InjectAdapter extends Binding<UpdatePill> implements MembersInjector<UpdatePill> {

    public UpdatePill$$InjectAdapter() {
        super(null, "members/pridanix.mirum.browseview.view.UpdatePill", false, pridanix.mirum.browseview.view.UpdatePill.class);
    }

    private Binding<BackgroundExecutor> _executor;


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {

        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", UpdatePill.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_executor);
    }

    @Override
    public void injectMembers(UpdatePill object) {

        // Fails if attach has not run first, because the binding field is still null.
        object._executor = _executor.get();
    }

}
