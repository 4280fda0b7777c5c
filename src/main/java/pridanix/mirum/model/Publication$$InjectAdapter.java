/*
 * Lets Dagger create and fill Publication objects. attach requests bindings for the parser, the
 * factory and the Entity members from the linker, and getDependencies reports all three as
 * member-injection dependencies. get builds a Publication with its no-argument constructor and
 * passes it to injectMembers. attach must run before get or injectMembers.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<Entity> supertype;

    public Publication$$InjectAdapter() {
        super("pridanix.mirum.model.Publication", "members/pridanix.mirum.model.Publication", false, Publication.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pridanix.mirum.utils.EntityDeliveryServiceParser", Publication.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", Publication.class, getClass().getClassLoader());
        // The members/ key asks for Entity's field injector rather than a provider, so the
        // inherited fields are filled on the same object.
        supertype = (Binding<Entity>) linker.requestBinding("members/pridanix.mirum.model.Entity", Publication.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Publication get() {
        Publication result = new Publication();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Publication object) {
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        // Runs after this class's two fields are set.
        supertype.injectMembers(object);
    }
}
