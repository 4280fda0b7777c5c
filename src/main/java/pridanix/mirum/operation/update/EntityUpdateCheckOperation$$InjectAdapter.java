/*
 * Fills the four injected fields of an EntityUpdateCheckOperation: the entity factory, HTTP
 * helpers, settings and versioned mime types. It then passes the object to the Operation members
 * binding. The subclass adapters reach this one through their supertype binding, so every update
 * operation injected through them gets these fields.
 */
package pridanix.mirum.operation.update;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // This binding injects members only; the operation itself is constructed elsewhere with its
    // reference.
    super(null, "members/pridanix.mirum.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each field binding is looked up by its type's full name, with this class recorded as the
    // requester.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("pridanix.mirum.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // The two extra flags ask for a binding that need not have injected members and may come from
    // a library.
    supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are members-injection dependencies; none is needed to construct the
    // object.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // The parent fields are filled last; attach must come before this call.
    supertype.injectMembers(object);
  }

}
