package pridanix.mirum.operation;

import pridanix.mirum.auth.AuthenticationProvider;

import javax.inject.Inject;

/**
 * Operation that authenticates the user.
 */
public class SignInOperation extends Operation<Void> {
    @Inject AuthenticationProvider _authenticationProvider;
    private final String _username;
    private final String _password;

    /**
     * Instantiates a new SignInOperation.
     * @param username Username
     * @param password Password
     */
    protected SignInOperation(final String username, final String password) {
        super(true);
        _username = username;
        _password = password;
        // This is assigned after the super call, so it overrides any value the base constructor
        // leaves in _isCancelable.
        _isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable {
        // The credentials are passed as given. Null or empty values are not checked here.
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
