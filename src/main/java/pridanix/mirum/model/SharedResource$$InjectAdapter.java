/*
 * Supplies SharedResource objects to Dagger: get builds one with the package-private no-argument
 * constructor and then runs injectMembers, which hands the object to the Entity members binding.
 * attach must run first, since supertype stays null until the linker resolves it.
 */
package pridanix.mirum.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements Provider<SharedResource>, MembersInjector<SharedResource> {
    private Binding<Entity> supertype;

    public SharedResource$$InjectAdapter() {
        super("pridanix.mirum.model.SharedResource", "members/pridanix.mirum.model.SharedResource", false, SharedResource.class);
    }

    @Override
    public void attach(Linker linker) {
        // Requested as a members-only binding, so only Entity's injected fields are filled here;
        // SharedResource's own static fields are filled by its static injection.
        supertype = (Binding<Entity>) linker.requestBinding("members/pridanix.mirum.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public SharedResource get() {
        SharedResource result = new SharedResource();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SharedResource object) {
        supertype.injectMembers(object);
    }

}
