/*
 * Dagger binding that supplies AuthProgressDialogFactory by calling its no-argument constructor.
 * It needs no attach or members step because the factory has no injected fields, and the true flag
 * marks it as a singleton.
 */
package pridanix.mirum.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/** A binding for {@link AuthProgressDialogFactory} */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {
 
  public AuthProgressDialogFactory$$InjectAdapter() {
    super(
        "pridanix.mirum.auth.AuthProgressDialogFactory", "members/pridanix.mirum.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }
 
  @Override 
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }
}
