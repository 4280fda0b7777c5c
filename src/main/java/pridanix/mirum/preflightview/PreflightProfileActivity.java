/*
 * Profile screen for Preflight: onCreate inflates the layout, wires the toolbar back button and
 * the sign-out view, shows only the signed-in user's display name, and builds a logout observer
 * that closes the screen. The observer is registered with the shared auth manager in onResume and
 * removed in onPause, so a completed logout finishes the activity only while it is in the
 * foreground. Tapping sign-out opens a confirmation dialog whose positive button logs out and
 * unpins all collections.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DpsActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

/*
 * Activity class for Preflight's profile screen
 */
public class PreflightProfileActivity extends DpsActivity {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    PinManager _pinManager;

    // Toolbar stuff
    private Toolbar _toolbar;
    private TextView _titleTextView;

    // View stuff
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;
    private AlertDialog _logoutDialog;

    /**
     * Stays null until onCreate builds it; Android always calls onCreate before onResume, so the
     * register call there never receives null.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;

    /**
     * Injection happens in the constructor, before onCreate, so _pinManager and _deviceUtils are
     * already set when any lifecycle method runs.
     */
    public PreflightProfileActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_preflight_profile);

        _toolbar = (Toolbar)findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView)findViewById(R.id.profile_title);

        _titleTextView.setText(R.string.preflight_my_account);

        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        // The back arrow behaves exactly like the system back button.
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView)findViewById(R.id.drawer_profile_picture);

        _profileNameTextView = (TextView)findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView)findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView)findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView)findViewById(R.id.address_text_view);

        // Hook up sign out
        _signOutTextView = findViewById(R.id.sign_out);

        _signOutTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // Only the display name is read from the profile; the role, company and address rows below
        // are always hidden.
        AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(userProfile.getDisplayName());

        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        // On a successful logout the activity just finishes; errors are only logged and leave the
        // screen open.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
                // Log client authentication error.
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
    }

    private void updateProfilePicture() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the observer from finishing an
        // activity that is paused or already destroyed.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built on the first tap and reused afterwards, so its listeners are created
        // only once per activity instance.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(
                            R.string.preflight_sign_out,
                            new DialogInterface.OnClickListener() {
                                // Logging out and unpinning run in that order; closing the screen
                                // is left to _logoutClient's onSuccess.
                                public void onClick(DialogInterface dialog, int which) {
                                    AdobeUXAuthManager.getSharedAuthManager().logout();
                                    _pinManager.unpinAllCollections();
                                }
                            })
                    .create();

            // The buttons exist only after the dialog is shown, so the ids are assigned in onShow
            // rather than right after create.
            _logoutDialog.setOnShowListener(
                    new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            // add ids to the alert buttons to identify them
                            b.setId(R.id.preflight_signout_dialog_positive);

                            b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                            b.setId(R.id.preflight_signout_dialog_negative);
                        }
                    });
        }

        // Guards against a second tap calling show on a dialog that is already visible.
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
