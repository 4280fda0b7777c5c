/*
 * Dagger binding that supplies AuthenticationHandlerFactory and injects the application's
 * ObjectGraph into it. attach requests the dagger.ObjectGraph binding, getDependencies lists it as
 * a members dependency, and get builds the factory and copies the graph in. The factory later
 * calls inject on that graph for each handler it creates, which is how every AuthenticationHandler
 * gets its fields.
 */
package pridanix.mirum.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A binding for {@link AuthenticationHandlerFactory} */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;
 
  public AuthenticationHandlerFactory$$InjectAdapter() {
    super(
        "pridanix.mirum.auth.AuthenticationHandlerFactory", "members/pridanix.mirum.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }
 
  @Override 
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
        "dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }
 
  @Override 
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }
 
  @Override 
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }
 
  @Override 
  public void injectMembers(AuthenticationHandlerFactory object) {
    // If this were skipped, createAuthenticationHandler would call inject on a null graph and
    // throw before returning a handler.
    object._applicationGraph = _applicationGraph.get();
  }
}
