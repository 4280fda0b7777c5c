/*
 * Supplies and injects CardTemplate instances for the Dagger object graph. attach asks the linker
 * for the EntityDeliveryServiceParser binding and for Entity's members binding, and
 * getDependencies reports both as members-injection dependencies. get builds a CardTemplate with
 * its no-argument constructor, then injectMembers sets the parser field and lets the Entity
 * binding inject the inherited members. attach must run before get or injectMembers, since both
 * read the bindings it stores.
 */
package pridanix.mirum.model;

import pridanix.mirum.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter.
 */
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
    implements MembersInjector<CardTemplate>, Provider<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The false argument marks this binding as not a singleton.
    super("pridanix.mirum.model.CardTemplate", "members/pridanix.mirum.model.CardTemplate", false,
        CardTemplate.class);
  }

  @Override public void attach(Linker linker) {
    _entityParser =
        (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
            "pridanix.mirum.utils.EntityDeliveryServiceParser", CardTemplate.class,
            getClass().getClassLoader());
    supertype =
        (Binding<Entity>) linker.requestBinding("members/pridanix.mirum.model.Entity",
            CardTemplate.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }
}
