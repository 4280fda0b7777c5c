/*
 * Keeps the viewer-role endpoint map in memory, filling it from the remote configuration service
 * and mirroring it into the ConfigurationPrefs shared preferences. getEndpoints returns the
 * in-memory map once it is filled. Otherwise it fetches through refreshEndpoints, and on an
 * IOException it falls back to getCachedEndpoints; it rethrows only when the cache is empty too.
 * refreshEndpoints passes the parsed response to setEndpoints, which replaces the map and rewrites
 * the preferences.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.PerformanceLogger;
import pridanix.mirum.utils.SharedPreferencesFactory;

import android.content.Context;
import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service for downloading configuration endpoints
 */
@Singleton
class ConfigurationService {

    @Inject
    ConfigurationParser _configParser;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Starts as a ConcurrentHashMap because getCachedEndpoints is not synchronized and may fill
     * the map while another thread holds the lock. After a successful refresh it holds the map
     * returned by the parser instead.
     */
    private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

    @Inject
    public ConfigurationService() {

    }

    /**
     * Gets the endpoints in the following order:
     *  1. Configuration Service  (if hit this also updates the cache)
     *  2. Local Cache
     */
    public synchronized Map<String, String> getEndpoints(String configBaseUrl) throws IOException {
        // Only an empty map triggers a fetch, so once it is filled the endpoints stay until
        // refreshEndpoints is called directly.
        if (_endpoints.isEmpty()) {
            try {
                // Try the configuration service first
                refreshEndpoints(configBaseUrl);

            } catch (IOException e) {
                // If configuration service failed try the local cache
                if (getCachedEndpoints().isEmpty()) {
                    // getCachedEndpoints fills _endpoints from preferences as a side effect, so
                    // when it finds data the method goes on to return that cached map.
                    throw e;
                }
            }
        }
        return _endpoints;
    }

    /**
     * Gets the cached endpoints. Never throws an exception
     */
    public Map<String, String> getCachedEndpoints() {
        if (_endpoints.isEmpty()) {
            // The preferences hold only the string entries written by setEndpoints, one per
            // endpoint name, so getAll can be cast to a string map.
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            @SuppressWarnings("unchecked")
			Map<String, String> endpoints = (Map<String, String>) prefs.getAll();

            if (endpoints != null && !endpoints.isEmpty()) {
               _endpoints.putAll(endpoints);
            }
        }
        return _endpoints;
    }

    /**
     * Refresh endpoints from the configuration service
     */
    public synchronized void refreshEndpoints(String serviceBaseUrl) throws IOException {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + serviceBaseUrl);
        }

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new NameValuePair("role", "viewer"));
        // The URL is the base, then version segment 1, then the encoded query, which here is the
        // single role=viewer parameter.
        String url = String.format("%s/%s?%s", serviceBaseUrl,
                "1", _httpUtils.encodeUrlParameters(queryParams));

        Request httpRequest = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder().url(url).get());

        OkHttpClient client = _httpUtils.getHttpClient();

        Call call = OkHttp2Instrumentation.newCall(client, httpRequest);

        // execute blocks the calling thread and throws IOException on a connection failure, which
        // getEndpoints then answers with the cache fallback.
        Response response = call.execute();
        ResponseBody entity = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + serviceBaseUrl);
        }

        try {
            if (!response.isSuccessful()) {
                // A non-success status is reported with the response body text as the exception
                // message.
                throw new IOException(entity.string());
            }
            Map<String, String> endpoints = _configParser.parseViewerRoles(entity.byteStream());
            // setEndpoints throws IllegalArgumentException for an empty result. That is not an
            // IOException, so it bypasses the cache fallback in getEndpoints.
            setEndpoints(endpoints);
        } finally {
            // The body is closed whether parsing succeeded or threw, and an error while closing is
            // dropped so the original exception still propagates.
            if (entity != null) {
                try {
                    entity.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Sets cached endpoints
     */
    private synchronized void setEndpoints(Map<String, String> endpoints) {
        // An equal map changes nothing, so an unchanged refresh does not rewrite the preferences.
        if (endpoints == null || !endpoints.equals(_endpoints)) {
            if (endpoints == null || endpoints.isEmpty()) {
                throw new IllegalArgumentException("Endpoints shouldn't be null");
            }
            _endpoints = endpoints;

            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Clearing first removes names missing from the new response, so the cache matches the
            // latest map exactly; apply writes in the background.
            edit.clear();
            for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
                edit.putString(entry.getKey(), entry.getValue());
            }
            edit.apply();
        }
    }
}
