/*
 * Dagger binding adapter that builds the singleton AuthenticationModel and fills its injected
 * fields. The linker calls attach first to resolve seven dependency bindings by key. get then
 * passes the signal factory and authentication provider to the constructor and hands the new
 * object to injectMembers, which writes the other five fields. getDependencies reports the same
 * split so the graph can be checked before use.
 */
package pridanix.mirum.auth;

import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements Provider<AuthenticationModel>, MembersInjector<AuthenticationModel> {
  /**
   * Each of these fields stays null until attach runs; get and injectMembers call get() on them,
   * so using the adapter before it is linked throws NullPointerException.
   */
  private Binding<DatabaseUtils> databaseUtilsBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<PinManager> pinManagerBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public AuthenticationModel$$InjectAdapter() {
    // The first key serves requests for the instance and the second serves members-only injection;
    // the true flag marks the binding as a singleton, matching the @Singleton on the model.
    super("pridanix.mirum.auth.AuthenticationModel", "members/pridanix.mirum.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name as key, with
    // AuthenticationModel.class as the requiring type, so binding errors name the model.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("pridanix.mirum.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    pinManagerBinding = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    databaseUtilsBinding = (Binding<DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field targets into injectMembersBindings,
    // mirroring the split between get and injectMembers; a dependency added to the model must be
    // listed in both attach and the matching set here.
    getBindings.add(signalFactoryBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(pinManagerBinding);
    injectMembersBindings.add(databaseUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationModel get() {
    // Constructor arguments are resolved first and fields only afterwards, so all five injected
    // fields are still null while the AuthenticationModel constructor runs.
    AuthenticationModel result = new AuthenticationModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(AuthenticationModel object) {
    // These are package-private field writes, so this adapter has to stay in the same package as
    // AuthenticationModel.
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._pinManager = pinManagerBinding.get();
    object._databaseUtils = databaseUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
