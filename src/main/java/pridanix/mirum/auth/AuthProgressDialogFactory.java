package pridanix.mirum.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating an {@link AuthProgressDialog}.
 */
@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {

    }

    /**
     * Create an {@link AuthProgressDialog}.
     * @return a new {@link AuthProgressDialog}.
     */
    public AuthProgressDialog createAuthProgressDialog() {
        // Each call returns a new dialog. Nothing is cached, even though the factory itself is a
        // singleton.
        return new AuthProgressDialog();
    }
}
