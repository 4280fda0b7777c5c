package pridanix.mirum.auth;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.parser.OverlayType;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.SignInOperation;
import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.utils.NetworkUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * The view for native dialog.
 */
public class NativeAuthenticationFragment extends DialogFragment {
    /**
     * Inflated once per onCreateDialog; every lookup below goes through it, so none of them may
     * run before the dialog is created.
     */
    private View _view = null;

    // This map is used such that onSavedInstanceState can save the values of any field that has a text watcher
    // that is responsible for clearing away error messages after the user has started retyping their
    // credentials.
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    SettingsService _settingsService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    private boolean _progressDialogShowing = false;
    private AuthenticationHandler _handler = null;

    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    /**
     * The framework recreates fragments through this no-arg constructor, so injecting here fills
     * the fields before any lifecycle callback.
     */
    public NativeAuthenticationFragment () {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Displays a new authentication dialog.
     * @param activity The activity to which the dialog will be attached.
     */
    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        // The "AuthDialog" tag check keeps to one dialog at a time; a null activity shows nothing.
        if (fm != null && fm.findFragmentByTag("AuthDialog") == null) {
            NativeAuthenticationFragment frag = new NativeAuthenticationFragment();
            frag.show(fm, "AuthDialog");
            // Commits the show at once, so an immediate second call finds the tag and does not add
            // a second dialog.
            fm.executePendingTransactions();
        }
    }

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the key code is checked, not the key action, so any Enter key event starts an
            // attempt, as does the IME Done action.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            // Returning false leaves the event unconsumed, so the IME still runs its default
            // action.
            return false;
        }
    };

    /**
     * Sets up the presentation of the authentication dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.authenticationDialogTitle));
        // A new handler is built for each created dialog, bound to this fragment.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        // Get the layout inflater
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

        Button button = (Button) _view.findViewById(R.id.auth_button_positive);
        button.setOnClickListener(_signInButtonClickListener);

        final EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnEditorActionListener(_doneButtonHandler);

        // Link up our "Forgot Password?" link.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);

        // Link up our "Create New Account" link.
        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

        // Restores only the clearing watchers for errors saved in onSaveInstanceState; the
        // progress flag is picked up again in onResume.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        // Set the inflated layout for the dialog
        builder.setView(_view);

        AlertDialog dialog = builder.create();

        // Pan rather than resize, so the keyboard does not shrink the dialog layout.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Prepares the dialog for user input.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the no-network error appears or clears as connectivity changes
        // while backgrounded.
        validateNetwork();

        final EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Validation runs when a field loses focus; setting the listener on each resume replaces
        // the previous one.
        authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        final EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // Set only by showProgressDialog or by a restored state during an attempt.
        if (_progressDialogShowing) {
            // The dialog was dismissed and recreated during an auth attempt. Find out where we are and report appropriately.
            AuthProgressDialog dialog = (AuthProgressDialog) this.getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();

            // A sign-in still running, or already succeeded, is followed by reattaching the
            // handler; anything else dismisses the progress dialog and reports the result with
            // null.
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissProgressDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    /**
     * Saves the state of the authentication dialog when it's backgrounded.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Bundle up the error message of every text view that has a watcher:
        for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();
            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        // The key is written only when true; a missing key reads back as false.
        if (_progressDialogShowing) {
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    /**
     * Detaches the authentication handler when the authentication dialog is backgrounded.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stops result delivery while paused; onResume reattaches only when a progress dialog was
        // showing.
        _handler.detach();
    }

    /**
     * @return The current contents of the user name field.
     */
    public String getAuthId() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        return authIdInput.getText().toString();
    }

    /**
     * @return The current contents of the password field.
     */
    public String getPassword() {
        EditText passwordInput = (EditText) _view.findViewById(R.id.auth_edit_password);
        return passwordInput.getText().toString();
    }

    /**
     * If no error is currently being shown, sets the error message text.
     * @param error The text to replace the error message.
     * @return true if the error is set, else false.
     */
    public boolean showError(String error) {
        boolean errorDisplayed = false;

        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // The first error shown wins: a later error is dropped until the view is emptied. For
        // example, the no-network message hides a missing-username message.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }
        return errorDisplayed;
    }

    /**
     * Clear the contents of the error view if it matches the specified error.
     * @param errorText The text to be used to determine if the error should be cleared.
     * @return true if the error was cleared, else false.
     */
    public boolean clearError(String errorText) {
        boolean errorCleared = false;

        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        // Clears only when the exact text is still shown, so one check cannot wipe another check's
        // message.
        if (errorView.getText() != null && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * Clear the error view without any check to see if it is a specific message.
     * @return true if the error was cleared, else false.
     */
    public boolean clearError() {
        boolean errorCleared = false;

        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");

            // Remove any and all TW's.
            for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(resourceId);

                 removeTextWatcher(resourceId, tw);
            }
            errorCleared = true;
        }
        return errorCleared;
    }

    /**
     * In order to prevent screen real estate being chewed up permanently, add a TW to set up for clearing (and thereby hiding) the error.
     * @param error The error text to be displayed.
     */
    public void showTransientError(String error) {
        // Watchers are added only when this error was actually displayed, so each watcher's text
        // matches the visible message.
        if (showError(error)) {
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    /**
     * In order to prevent screen real estate being chewed up permanently, add a TW to set up for clearing (and thereby hiding) the error.
     * The error is set based on the requesting field only.
     * @param error The error text to be displayed.
     */
    public void showTransientError(String error, int editTextId) {
        if (showError(error)) {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * When the first data character is entered after a transient error is displayed, clear the error.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        // The map entry is dropped at once, while the listener itself is detached later on the
        // view's queue.
        if (clearError(errorText)) {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    /**
     * Validates the presence of the text in the user name field.
     * @return true if we have a username, else false.
     */
    private boolean validateAuthIdInput() {
        EditText authIdInput = (EditText) _view.findViewById(R.id.auth_edit_id);
        // Only emptiness is checked; any non-empty text, whitespace included, passes.
        boolean hasValidAuthId = !Strings.isNullOrEmpty(authIdInput.getText().toString());

        if (!hasValidAuthId) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
        }

        return hasValidAuthId;
    }

    /**
     * Validates the presence of the text in the password field.
     * @return true if we have a password, else false.
     */
    private boolean validatePasswordInput() {
        String password = getPassword();
        boolean hasValidPassword = password != null && password.length() > 0;

        if (!hasValidPassword) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }

        return hasValidPassword;
    }

    /**
     * Validate the network status.
     * @return true if we have a network, else false.
     */
    private boolean validateNetwork() {
        final String noNetworkError = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();
        if (!hasNetwork) {
            showError(noNetworkError);
        } else {
            clearError(noNetworkError);
        }

        return hasNetwork;
    }

    /**
     * Validates all necessary conditions required for an attempt to communicate with the authentication service.
     * @return true if we're ready to authenticate, else false.
     */
    public boolean isReadyToStartAuthentication() {
        // Short-circuits in this order, so a network failure skips the field checks and only the
        // first failing error is shown.
        return  validateNetwork() &&
                validateAuthIdInput() &&
                validatePasswordInput();
    }

    public void showProgressDialog() {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();

        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");

        // Saved across recreation so onResume can reconnect to the running attempt.
        _progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    public void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AuthProgressDialog dialog = (AuthProgressDialog) fragmentManager.findFragmentByTag("AuthProgressDialog");
            if (dialog != null) {
                // Allows dismissal after the state has been saved, when a plain dismiss would
                // throw.
                dialog.dismissAllowingStateLoss();
            }
            else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        }
        else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }

        // Runs even when no dialog or fragment manager was found, so the flag is always reset and
        // the handler always detached.
        cleanupAfterDialog();
    }

    public void cleanupAfterDialog() {
        _handler.detach();
        _progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        // A missing key yields null, so a field with no saved error gets no watcher.
        String errorMsg  = savedInstanceState.getString(Integer.toString(editTextId));
        if (errorMsg != null) {
            addClearingTextWatcher(editTextId, errorMsg);
        }
    }

    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    private void addClearingTextWatcherToView(EditText view, String error) {
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), error);

        // The new watcher is attached before the old one is removed; for a moment both are
        // attached, until the posted removal runs.
        view.addTextChangedListener(tw);

        ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
        if(oldTw != null) {
            this.removeTextWatcher(view.getId(), oldTw);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
        }

        _viewsWithTextWatchers.put(view.getId(), tw);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Deferred to the view's message queue so the listener list is not changed from inside a
        // text-change callback that may be walking it.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);

                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);
        // A null URL, or one that parses without a scheme such as "help/page", hides the link and
        // returns null.
        if (destinationUrl != null) {
            Uri uri = Uri.parse(destinationUrl);
            if (uri != null && uri.getScheme() != null) {
                uiLink.setOnClickListener(listener);
                return uri;
            } else {
                uiLink.setVisibility(View.GONE);
            }
        } else {
            uiLink.setVisibility(View.GONE);
        }

        return null;
    }
}
