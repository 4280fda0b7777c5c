/*
 * Supplies NativeAuthenticationFragment instances to a Dagger object graph and fills in their
 * seven injected fields. The linker first calls attach, which resolves a binding for each field's
 * type by its fully qualified class name. getDependencies then reports those bindings so the graph
 * can check and order them. Only after that can get or injectMembers run, because both read the
 * bindings that attach stored.
 */
package pridanix.mirum.auth;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * Each field stays null until attach runs. Calling injectMembers before that would fail on the
   * first get call.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // Passes the key used to provide the fragment, the "members/" key used to inject an existing
    // one, false so that every get builds a new instance, and the class that requires these
    // dependencies.
    super("pridanix.mirum.auth.NativeAuthenticationFragment", "members/pridanix.mirum.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a plain class name with no qualifier. The fragment class is passed so that a
    // missing binding can be reported against it.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("pridanix.mirum.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("pridanix.mirum.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pridanix.mirum.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go only into injectMembersBindings, and getBindings is left empty. The
    // fragment is built with its no-argument constructor, so only field injection needs them.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public NativeAuthenticationFragment get() {
    // The fragment's own constructor also asks the application graph to inject it before
    // injectMembers runs here.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeAuthenticationFragment object) {
    // Each injected field is overwritten with a value from its linked binding, in the same order
    // as the fields were attached.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
  }

}
