/*
 * Signs the user out: when the operation runs, doWork calls logout on the AuthenticationProvider
 * that Dagger injected.
 */
package pridanix.mirum.operation;

import pridanix.mirum.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * Logs out of the current session.
 */
public class SignOutOperation extends Operation<Void> {
    @Inject AuthenticationProvider _authenticationProvider;

    protected SignOutOperation() {
        super(true);
    }

    @Override
    protected void doWork() throws Throwable {
        _authenticationProvider.logout();
    }
}
