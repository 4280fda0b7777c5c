/*
 * Text watcher tied to one input view id and one error message. After any edit it asks the native
 * authentication fragment to clear that transient error, passing the view id, itself and the
 * message. The other two callbacks are empty, so the only action happens after the text has
 * already changed.
 */
package pridanix.mirum.auth;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.text.Editable;
import android.text.TextWatcher;

public class ErrorClearingTextWatcher implements TextWatcher {

	private String _errorText = null;
	private int _myViewId = -1;
	private NativeAuthenticationFragment _authFragment = null;

	public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment,
			int myViewId, final String myError) {
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText = myError;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].",
				_myViewId, _errorText);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit for as long as the watcher stays attached to the view, so the
		// fragment may receive repeated calls for the same error.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"Calling to remove TW for view ID [%d] with message [%s].",
				_myViewId, _errorText);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public String getErrorText() {
		return _errorText;
	}
}
