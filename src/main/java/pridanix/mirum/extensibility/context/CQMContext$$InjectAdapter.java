/*
 * Lets Dagger build and fill a CQMContext. attach resolves one binding for each injected field,
 * plus a members-only binding for the CQMCordovaPlugin superclass. getDependencies reports all of
 * them, and get or injectMembers then copies each binding's value into the matching field of the
 * target. attach must run before get or injectMembers, because the binding fields stay null until
 * it has.
 */
package pridanix.mirum.extensibility.context;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.extensibility.CQMCordovaPlugin;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for {@link CQMContext}.
 * This class implements {@link Binding}, allowing Dagger to inject
 * {@link CQMContext}.
 * This class also implements {@link MembersInjector} and {@link Provider},
 * allowing Dagger to inject dependencies on the {@link Inject} annotated
 * fields (i.e. {@link NetworkUtils}) as well as on the
 * {@link CQMContext}.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext> implements MembersInjector<CQMContext>, Provider<CQMContext> {
  /**
   * Each binding field stays null until attach fills it, and injectMembers reads every one of
   * them.
   */
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-only binding of the superclass, used to fill CQMCordovaPlugin's own injected fields
   * after the fields declared on CQMContext.
   */
  private Binding<CQMCordovaPlugin> supertype;

  /**
   * Creates the binding for {@link CQMContext}.
   */
  public CQMContext$$InjectAdapter() {
    // The first key is the provide key and the second the members key; because the singleton flag
    // is false, every get() builds a new CQMContext.
    super("pridanix.mirum.extensibility.context.CQMContext",
       "members/pridanix.mirum.extensibility.context.CQMContext",
       false, // not a singleton
       CQMContext.class);
  }

  /**
   * Resolves each dependency by its fully qualified type name, records CQMContext as the class
   * that requires it, and looks types up through this adapter's class loader.
   */
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService",
          CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils",
          CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils",
          CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory",
          CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils",
          CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor",
          CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService",
          CQMContext.class, getClass().getClassLoader());
    // Requested under the members/ key rather than the plain type key, so this binding covers
    // field injection of the superclass and not its construction.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding(
          "members/pridanix.mirum.extensibility.CQMCordovaPlugin", CQMContext.class,
          getClass().getClassLoader(), false, true);
  }

  /**
   * All eight bindings go into the members-injection set and none into the get set, because
   * CQMContext is built with a no-argument constructor and needs these bindings only for its
   * fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Constructs with the no-argument constructor and then fills the fields, so a provided instance
   * is already fully injected when returned.
   */
  @Override public CQMContext get() {
    CQMContext result = new CQMContext();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CQMContext object) {
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    // The superclass fields are filled last, after the seven fields declared on CQMContext.
    supertype.injectMembers(object);
  }
}
