/*
 * Dagger binding that both provides and member-injects the singleton CollectionDependencyHelper.
 * attach looks up bindings for its six injected services, getDependencies reports them for graph
 * validation, and get constructs the helper and then calls injectMembers to fill each field.
 * attach has to run before get or injectMembers, because the binding fields are null until then.
 */
package pridanix.mirum.operation.helpers;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class that Dagger uses to inject dependencies into CollectionDependencyHelper.
 *
 */
public final class CollectionDependencyHelper$$InjectAdapter
extends Binding<CollectionDependencyHelper>
implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The provider key and the members key are both given, and the singleton flag is true, which
    // matches the @Singleton annotation on the helper.
    super("pridanix.mirum.operation.helpers.CollectionDependencyHelper", "members/pridanix.mirum.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, and the helper class is
    // named as the requester so that failures to resolve can be reported against it.
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("pridanix.mirum.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pridanix.mirum.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("pridanix.mirum.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are reported as members bindings because the helper receives them through field
    // injection; its constructor takes no parameters.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public CollectionDependencyHelper get() {
    // The object is built with the no-argument constructor and injected afterwards, so the
    // constructor cannot use any of the injected fields.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Each get() call on a binding supplies the instance for its field; the order of assignments
    // makes no difference, since the fields do not depend on each other.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
  }

}
