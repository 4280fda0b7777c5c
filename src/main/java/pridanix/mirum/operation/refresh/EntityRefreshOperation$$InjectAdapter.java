/*
 * Dagger member injector for the base entity refresh operation. attach asks the linker for one
 * binding per injected field, keyed by the field type's name, plus the members binding of
 * Operation. getDependencies reports those bindings so the graph can be validated and linked.
 * injectMembers then pulls a value from each binding into the matching field and hands the object
 * up to Operation's injector. attach has to run before injectMembers, since the binding fields
 * stay null until then.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code pridanix.mirum.operation.refresh.EntityRefreshOperation}
 * injections.
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityRefreshOperation$$InjectAdapter() {
    // The provide key is null, so this binding only answers the members key and never constructs
    // instances itself; it is not a singleton.
    super(null, "members/pridanix.mirum.operation.refresh.EntityRefreshOperation", false, pridanix.mirum.operation.refresh.EntityRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("pridanix.mirum.logging.LoggingService", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("pridanix.mirum.operation.VersionedEntityMimeTypes", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    // The two trailing flags let the supertype's members binding resolve even when Operation
    // declares no injected fields.
    supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", pridanix.mirum.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve bindings from a linker's repository
   * to satisfy 'dependencies' in a way that is sensitive to a binding's
   * scope.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the member-injection set and none into the get set, since this
    // adapter only injects fields.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(pridanix.mirum.operation.refresh.EntityRefreshOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // This runs after this class's fields are set, so one call fills the fields of the whole chain
    // from this class up through Operation.
    supertype.injectMembers(object);
  }

}
