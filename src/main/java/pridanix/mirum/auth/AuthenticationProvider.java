/*
 * Contract for an authentication back end: credential sign-in, logout, state queries, and a signal
 * that reports property changes such as isAuthenticated.
 */
package pridanix.mirum.auth;

import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;

public interface AuthenticationProvider {
    boolean authenticate(String username, String password, String url) throws Exception;
    void logout();
    boolean isAuthenticated();
    boolean isAuthenticationEnabled();
    boolean isAuthenticationUsingWebView();

    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
