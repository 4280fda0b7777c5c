package pridanix.mirum.auth;

import pridanix.mirum.R;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The spinner shown over the native sign-in dialog while a sign-in runs. The sign-in fragment
 * dismisses it when the sign-in ends. Backing out of it stops waiting: the fragment detaches its
 * handler, and the running sign-in finishes without the screen.
 */
public class AuthProgressDialog extends DialogFragment {

    /**
     * Not kept across re-creation; NativeAuthenticationFragment sets it again in onResume.
     */
    private NativeAuthenticationFragment _authFragment = null;

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.authenticationDialogTitle);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign-in progress dialog cancelled.");
        if (_authFragment != null) {
            _authFragment.cleanupAfterDialog();
        }
    }
}
