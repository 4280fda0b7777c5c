package pridanix.mirum.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating an {@link AuthenticationHandler}
 */
@Singleton
public class AuthenticationHandlerFactory {

    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory() {

    }

    /**
     * Create an AuthenticationHandler to use in a {@link NativeAuthenticationFragment}
     *
     * @param authFragment the authentication fragment using this handler
     * @return a new authentication handler
     */
    public AuthenticationHandler createAuthenticationHandler(
            NativeAuthenticationFragment authFragment) {
        // The constructor validates the fragment; at this point the injected fields are still
        // null.
        AuthenticationHandler authenticationHandler = new AuthenticationHandler(authFragment);

        // Fills the model, settings and thread utilities. Without this, handleAuthentication would
        // fail on a null model.
        _applicationGraph.inject(authenticationHandler);

        return authenticationHandler;
    }
}
