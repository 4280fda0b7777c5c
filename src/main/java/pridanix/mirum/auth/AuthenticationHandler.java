package pridanix.mirum.auth;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.ViewerException;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.SignInOperation;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Class that facilitates interaction between the UI and the AuthenticationModel, returning error
 * messages via the authentication fragment.
 */
public class AuthenticationHandler {

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Never null: the constructor rejects a null fragment, so later calls need no check.
     */
    private final NativeAuthenticationFragment _authFragment;

    /**
     * This handler remains attached the authenticationModel to respond to a sign-in operation if
     * the UI goes away. Classes should use this to respondToAuthentication() with errors or detach()
     * if they don't care anymore. For instance, a class might detach() and then create a new
     * instance of {@link AuthenticationHandler} if changing screens/dialogs.
     */

    protected AuthenticationHandler(NativeAuthenticationFragment authFragment) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Injected fields are still null at this point. AuthenticationHandlerFactory fills them
        // right after construction.
        if (authFragment == null) {
            throw new IllegalArgumentException(
                    "AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _authFragment = authFragment;
    }

    /**
     * Starts a sign-in with the credentials entered in the fragment, if it is ready.
     */
    public void handleAuthentication() {
        // clear any errors
        _authFragment.clearError();

        // If the fragment is not ready, nothing starts and no progress dialog shows; errors were
        // already cleared above.
        if (_authFragment.isReadyToStartAuthentication()) {
            // A sign-in already running (a second tap, or the Enter key's down and up) is followed
            // to its end; a second progress dialog would never be dismissed.
            final Operation<?> running = _authenticationModel.getCurrentStateChangingOperation();
            if (running instanceof SignInOperation) {
                attach();
                ((SignInOperation) running).getWorkDoneSignal().add(_signInDoneHandler);
                return;
            }

            // show a progress bar
            _authFragment.showProgressDialog();

            // attach handler
            attach();
            // begin authentication
            SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(),
                    _authFragment.getPassword());

            // signIn may return null. In that case the handler responds right away, which also
            // dismisses the progress dialog and detaches.
            if (op != null) {
                op.getWorkDoneSignal().add(_signInDoneHandler);
            } else {
                respondToAuthentication(null);
            }
        }
    }

    // Attach this handler and respond to authentication when the operation is done
    public void attach() {
        // Listens for the model's current operation changing, so a sign-in started elsewhere also
        // reaches this handler.
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");

    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        // Removes both listeners. Only the model's current operation is unhooked, and only if it
        // is a SignInOperation.
        _authenticationModel.getChangedSignal().remove(_changeHandler);
        Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();

        if (oldOp instanceof SignInOperation) {
            ((SignInOperation) oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Runs from the done handler on the UI thread or when called directly. It always detaches at
     * the end, so another sign-in must attach again.
     */
    public void respondToAuthentication(Throwable throwable) {

        // Remove progress bar - need this because this method can be called from elsewhere
        _authFragment.dismissProgressDialog();
        if (_authenticationModel.isSignedIn()) {
            // Dismissing while allowing state loss lets this run even after the fragment's state
            // has been saved.
            _authFragment.dismissAllowingStateLoss();
        } else {

            // If the sign in failed, alert the user why.
            if (throwable instanceof ViewerException) {
                // The temporary flag picks the temporary-failure message. Any other throwable,
                // including null, gets the not-temporary one.
                if (((ViewerException) throwable).temporary) {
                    _authFragment.showTransientError(MainApplication
                            .getResourceString(R.string.authenticationFailedTemporary));
                } else {
                    _authFragment.showTransientError(MainApplication
                            .getResourceString(R.string.authenticationFailedNotTemporary));
                }
            } else {
                _authFragment.showTransientError(
                        MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
            }
        }

        detach();
    }

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {

                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {
                        // Only changes to currentStateChangingOperation matter. addOnce drops the
                        // done handler after it fires once.
                        if (change.getPropertyName().equals("currentStateChangingOperation")) {
                            Operation<?> currentOp = _authenticationModel
                                    .getCurrentStateChangingOperation();

                            if (currentOp instanceof SignInOperation) {
                                ((SignInOperation) currentOp).getWorkDoneSignal()
                                        .addOnce(_signInDoneHandler);
                            }
                        }
                    }
                }
            };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler =
            new Signal.Handler<Operation<Void>>() {

                @Override
                public void onDispatch(Operation<Void> operation) {
                    // The throwable is read on the dispatching thread; the fragment is then
                    // updated on the UI thread.
                    final Throwable throwable = operation.getThrowable();
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            respondToAuthentication(throwable);
                        }
                    });
                }
            };
}
