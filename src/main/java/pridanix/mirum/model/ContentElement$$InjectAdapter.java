/*
 * Lets Dagger build and fill ContentElement objects. attach asks the linker for the
 * EntitlementService binding and for the members binding of Entity, and getDependencies reports
 * both as members-injection dependencies. get creates an instance with the no-argument constructor
 * and then runs injectMembers. The binding is registered as non-singleton, so every get call
 * yields a new object.
 */
package pridanix.mirum.model;

import pridanix.mirum.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    super("pridanix.mirum.model.ContentElement<T>", "members/pridanix.mirum.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/pridanix.mirum.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // Delegates to the Entity members binding so the fields injected on the superclass are set as
    // well. attach must have run first, or both bindings are still null here.
    supertype.injectMembers(object);
  }
}
