/*
 * Dagger members injector that fills the thread-utility, authentication-model and settings fields
 * of an AuthenticationHandler built elsewhere. It is not a Provider and passes a null provide key,
 * because the handler's constructor takes a NativeAuthenticationFragment.
 * AuthenticationHandlerFactory creates each handler and then has the object graph inject it.
 * attach must run before injectMembers so that all three bindings are resolved.
 */
package pridanix.mirum.auth;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** A binding for {@link AuthenticationHandler} */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler>
    implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<SettingsService> _settingsService;
 
  public AuthenticationHandler$$InjectAdapter() {
    // false means not a singleton, which fits each fragment creating its own handler.
    super(
        null, "members/pridanix.mirum.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }
 
  @Override 
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "pridanix.mirum.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding(
        "pridanix.mirum.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "pridanix.mirum.configuration.SettingsService", AuthenticationHandler.class, getClass().getClassLoader());
  }
 
  @Override 
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_settingsService);
  }
 
  @Override 
  public void injectMembers(AuthenticationHandler object) {
    // Until these fields are set, handleAuthentication and detach fail on a null
    // _authenticationModel, so injection must come before any other use.
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._settingsService = _settingsService.get();
  }
}
