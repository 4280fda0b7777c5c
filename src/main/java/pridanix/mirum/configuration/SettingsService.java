/*
 * Wraps the map of local settings with typed reads, derived flags and URL building for content
 * delivery. The constructor reads the settings map once, then asks ConfigurationService for the
 * remote endpoints on the background executor. It retries on each network change until a fetch
 * succeeds, after which the network handler is unregistered. Endpoint getters either fetch through
 * ConfigurationService, which can throw IOException, or read its cached copy; the cached path
 * backs the UI-thread URL variant. The preview and push flags are computed on first use and kept
 * for the object's lifetime.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.model.enums.Marketplace;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.BackdoorUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This service reads application settings from the local settings.
 *
 * Clients, instead of reading settings directly, use this service to provide additional processing of settings
 * such as parsing strings to appropriate objects, performing logic on values read from settings,
 * and caching of derived values.
 */
@Singleton
public class SettingsService {
    /**
     * Null means not yet computed. Once set, these values are never cleared, so later changes to
     * settings or preflight state are not picked up.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;
    private LocalSettingsReader _localSettingsReader;
    private ConfigurationService _configurationService;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;

    /**
     * Runs on the background executor and does nothing while offline, waiting for the next network
     * change. On success it removes the handler so later changes stop triggering fetches. An
     * IOException leaves the handler registered, so the next network change retries.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            if (_networkUtils.isOnline()) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    // If we are successful,
                    // don't need to refresh again
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }
    };

    /**
     * Fires on any network change, whether the device went online or offline; the runnable itself
     * checks connectivity before fetching.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler
            = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    /**
     * Filled once in the constructor. Every typed getter reads from it, keyed by slash-separated
     * paths such as "Endpoints/ConfigurationService".
     */
    private Map<String, Object> _settings;

    @Inject
    public SettingsService(
            LocalSettingsReader localSettingsReader,
            BackgroundExecutor backgroundExecutor,
            NetworkUtils networkUtils,
            BackdoorUtils backdoorUtils,
            ConfigurationService configurationService,
            HttpUtils httpUtils,
            PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;
        // The settings must be loaded before the runnable is scheduled and before isPreview runs,
        // because both read them.
        _settings = _localSettingsReader.getSettings();

        // If we cannot refresh the endpoints, simply keep
        // getting notified when the network changes until we do
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        // The handler is added before the first attempt so that an immediately successful fetch
        // can remove it. If the fetch succeeded before registration, the removal would do nothing
        // and the handler would stay registered.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // Calling isPreview here also caches the flag, so HttpUtils and all later callers see the
        // same value.
        _httpUtils.setIsPreview(isPreview());
    }

    public String getString(String path) {
        // A missing key gives null. A stored value that is not a String makes the cast throw
        // ClassCastException.
        return (String) _settings.get(path);
    }

    public Integer getInteger(String path) {
        String stringValue = getString(path);
        Integer intValue = null;
        if (stringValue != null) {
            // tryParse returns null for non-numeric or out-of-range text: "12" gives 12, while
            // "12a" or "" gives null.
            intValue = Ints.tryParse(stringValue);
        }
        return intValue;
    }

    public Long getLong(String string) {
        String stringValue = getString(string);
        Long longValue = null;
        if (stringValue != null) {
            longValue = Longs.tryParse(stringValue);
        }
        return longValue;
    }

    public Boolean getBoolean(String path) {
        String value = getString(path);
        Boolean booleanValue = null;
        if (value != null) {
            // Only "true" or "false", in any letter case, produce a value. Text such as "yes" or
            // "1" gives null, the same as a missing key.
            if ("true".equalsIgnoreCase(value)) {
                booleanValue = true;
            } else if ("false".equalsIgnoreCase(value)) {
                booleanValue = false;
            }
        }
        return booleanValue;
    }

    public String getProjectId() {
        // In preflight, the project id comes from stored preferences instead of the bundled
        // settings.
        return MainApplication.isPreflight() ?
                _preferencesService.getString("PreflightPublication") :
                getString("ProjectId");
    }

    public String getConfigurationServiceUrl() {
        return  getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        // Preview uses the "preview_edge" entry and everything else uses "edge". The getters below
        // pick "entitlement", "logging" and "amas" from the same fetched map.
        return isPreview() ?
                _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge") :
                _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }

    public String getCachedDeliveryEndpoint() {
        // Makes the same preview/edge choice as getDeliveryEndpoint, but reads the cached map
        // without fetching.
        return isPreview() ?
                _configurationService.getCachedEndpoints().get("preview_edge") :
                _configurationService.getCachedEndpoints().get("edge");
    }

    public String getEntitlementEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {
        // A configuration URL containing "stage" or "jupiter", in any letter case, counts as
        // non-production. A missing URL throws NullPointerException at toLowerCase.
        String configUrl = getConfigurationServiceUrl().toLowerCase();
        return !configUrl.contains("stage") && !configUrl.contains("jupiter");
    }

    public String getPublicationHref() {
        // For example, project "abc" on a tablet gives
        // "/publication/abc?deviceSegment=tablet_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    public String createDeliveryUrl(String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        // Unlike the UI-thread variant, a missing endpoint here is an error rather than a null
        // result.
        String baseUrl = getDeliveryEndpoint();
        if (baseUrl == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }
        return baseUrl + relativePath;
    }

    public String createDeliveryUrlOnUiThread(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getCachedDeliveryEndpoint();
        // Returns null when no cached endpoint is known, leaving the caller to handle the missing
        // URL.
        return baseUrl == null ? null : (baseUrl + relativePath);
    }

    /**
     * Resolves a path: a path containing a ":" is returned unchanged, a path beginning with "/"
     * is resolved against the delivery endpoint, and any other path is resolved against the
     * directory of the current path.
     *
     *   @param currentPath the path which this resource is relative to
     *                     (e.g., src of the current composite content)
     *   @param relativePath the relative path to evaluate
     *   @throws IOException if the delivery endpoint cannot be retrieved
     */
    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
        if (!relativePath.contains(":")) {
            if (relativePath.startsWith("/")) {
                relativePath = createDeliveryUrl(relativePath);
            } else {
                // remove file name from current path, and replace with provided relative path
                String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                relativePath = basePath + relativePath;
            }
        }
        return relativePath;
    }

    public Marketplace getMarketplace() {
        Marketplace marketplace;
        try {
            // A missing Marketplace setting makes equals throw a NullPointerException, which the
            // catch turns into NONE like any other unmatched value.
            if (getString("Marketplace").equals("GooglePlay")) {
                marketplace = Marketplace.GOOGLE;
            } else {
                marketplace = Marketplace.NONE;
            }
        } catch (Throwable e) {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }

    public boolean isPreview() {
        if (_isPreview == null) {
            // Preflight always counts as preview. Otherwise, an absent or unparseable
            // ShowUnpublishedContent setting means false.
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }

        return _isPreview;
    }

    /**
     * Returns true if the app is configured to use push notifications. Value is
     * cached after the first call.
     *
     * @return whether push notifications are enabled
     */
    public boolean isPushEnabled() {
        if (_isPushEnabled == null) {
            Context appContext = MainApplication.getAppContext();
            Boolean devSettingPushEnabled = getBoolean("PushEnabled");
            String senderId = appContext.getString(R.string.gcm_defaultSenderId);
            String appId = appContext.getString(R.string.google_app_id);
            // Push is enabled only when the PushEnabled setting is explicitly true and both
            // resource strings are non-empty and differ from their placeholder values.
            _isPushEnabled =
                    devSettingPushEnabled != null &&
                    devSettingPushEnabled &&
                    !Strings.isNullOrEmpty(senderId) &&
                    !senderId.equals("PUT_GCM_SENDER_ID_HERE") &&
                    !Strings.isNullOrEmpty(appId) &&
                    !appId.equals("PUT_GOOGLE_APP_ID_HERE");
        }
        return _isPushEnabled;
    }

    public String getSegmentName() {
        // This is also the device segment that getPublicationHref appends to the publication link.
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }
}
