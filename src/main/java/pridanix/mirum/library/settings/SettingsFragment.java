/*
 * Builds the settings screen from a preferences resource and removes the entries that do not
 * apply. Injected services are set in the constructor, so onCreate can read settings to decide
 * which preferences to remove. It also wires listeners that pass user choices on to the analytics
 * and push services. Once the fragment is attached, refreshUi fills in the storage location
 * summary, and a tap on that entry opens StorageSelectorFragment as a dialog. The preference
 * fields are looked up once in onCreate and reused by the other methods.
 */
package pridanix.mirum.library.settings;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.push.PushService;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.AlertUtils;
import pridanix.mirum.utils.BackdoorUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.StorageLocation;
import pridanix.mirum.utils.StorageUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {

    public SettingsFragment() {
        // Injection happens in the constructor so every injected field is set before any lifecycle
        // callback reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference lookups below, because a key that has not been loaded
        // yet cannot be found.
        addPreferencesFromResource(R.xml.preferences);

        _backdoorUtils.loadBackdoorFile();

        // Find the views
        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));
        _generalPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_category_general));
        _meteredDownloadPreference = findPreference(getResources().getString(R.string.pref_metered_download));
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.pref_track_usage));
        _pushEnabledPreference = findPreference(getResources().getString(R.string.pref_push_notification));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
        _privacyPolicyPreference = findPreference(getResources().getString(R.string.pref_privacy_policy));
        _aboutPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_category_about));
        _versionPreference = findPreference(getResources().getString(R.string.pref_version));
        _buildPreference = findPreference(getResources().getString(R.string.pref_build));

        // The URL is read again on each click, so a change to the setting after onCreate is still
        // honoured.
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        else {
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri address = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
                    // ACTION_VIEW with a parsed address hands the link to whichever app on the
                    // device handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, address);
                    _analyticsTracker.trackURLClick(address.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        // If in preview mode...
        if(_settingsService.isPreview()) _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        // else set up the preference for opt out
        else {
            ((CheckBoxPreference)_analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());

            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Non-Boolean values are ignored. Returning true in either case lets the
                    // checkbox store its new state.
                    if(value instanceof Boolean) _analyticsTracker.setPrivacyStatus((Boolean)value);
                    return true;
            }});
        }

        // Push is offered only when the app is not in preview mode and push is enabled in
        // settings.
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        } else {
            // Set the current opt-in state
            ((CheckBoxPreference) _pushEnabledPreference).setChecked(_pushService.isUserOptedIn());
            _pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The opt-in change is forwarded only for Boolean values; the checkbox keeps
                    // its new state either way.
                    if (value instanceof Boolean)
                        _pushService.setUserPushOptIn((Boolean) value);

                    return true;
                }
            });
        }

        // The removed preference object stays in its field, so refreshUi and onPreferenceTreeClick
        // still act on it.
        _generalPreferenceGroup.removePreference(_storageLocationPreference); // Storage selection is disabled
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference); // Metered download is disabled

        String versionString = _deviceUtils.getMarketingVersion();
        String buildString = _deviceUtils.getClientVersion();

        // Set up the about section
        _versionPreference.setSummary( versionString );
        _buildPreference.setSummary( buildString );

        _configServiceListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
        _publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // remove general section if it's empty
        if (_generalPreferenceGroup.getPreferenceCount() == 0){
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreate so the fragment is attached when refreshUi runs,
        // because refreshUi returns early otherwise.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The tag lookup stops a second dialog from opening while one is already shown, for
        // example after a quick double tap.
        if (preference == _storageLocationPreference  && getFragmentManager().findFragmentByTag(STORAGE_SELECTOR_FRAGMENT_TAG) == null) {
            StorageSelectorFragment fragment = new StorageSelectorFragment();
            fragment.show(getFragmentManager(), STORAGE_SELECTOR_FRAGMENT_TAG); // Start the Dialog
            // Commits the show transaction immediately, so a following tap finds the dialog by its
            // tag.
            getFragmentManager().executePendingTransactions();
        }
        // Returning false leaves the click to the default preference handling.
        return false;
    }

    private void refreshUi() {
        // The resource lookups below need an attached fragment.
        if (!isAdded()) return;

        // If getLocation returns null for the selected id, the summary and enabled state are left
        // as they were.
        StorageLocation selectedStorage = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
        if (selectedStorage != null) {
            if (selectedStorage.isInternal()) {
                _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
            } else if (selectedStorage.canWrite()) {
                // The readable size is computed twice from the same total bytes; its first and
                // second parts fill the format string's two placeholders, in that order.
                _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.storage_location_external), _fileUtils.getReadableFileSize(selectedStorage.getTotalBytes()).first, _fileUtils.getReadableFileSize(selectedStorage.getTotalBytes()).second));
            } else {
                _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
            }

            List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
            // Removes every null entry, not only the first one, so the list returned must be
            // modifiable.
            viableDirs.removeAll(Collections.<File>singleton(null));
            // The entry is enabled when at least one non-null external directory exists or the
            // current choice is not internal. For example, with internal storage selected and a
            // list holding only nulls, the entry is disabled.
            _storageLocationPreference.setEnabled(viableDirs.size() > 0 || !selectedStorage.isInternal());
        }
    }

    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    PushService _pushService;
    @Inject
    BackdoorUtils _backdoorUtils;
    @Inject
    DeviceUtils _deviceUtils;

    private PreferenceScreen _mainPreferenceScreen = null;
    private PreferenceGroup _generalPreferenceGroup = null;
    private Preference _analyticsEnabledPreference = null;
    private Preference _pushEnabledPreference = null;
    private Preference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private Preference _privacyPolicyPreference = null;
    private PreferenceGroup _aboutPreferenceGroup = null;
    private Preference _versionPreference = null;
    private Preference _buildPreference = null;
    private ListPreference _configServiceListPreference = null;
    private ListPreference _publicationIdListPreference = null;
    private AlertDialog _clearDataDialog = null;
    private Toast _clearDataToastReminder = null;

    /**
     * Tag used to find an already shown selector dialog in the fragment manager.
     */
    private final static String STORAGE_SELECTOR_FRAGMENT_TAG = "storageSelectorFragmentTag";

    /**
     * Runs refreshUi when dispatched, so the storage summary can follow storage changes.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void result) {
            refreshUi();
        }
    };
}
