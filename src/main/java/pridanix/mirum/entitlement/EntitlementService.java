package pridanix.mirum.entitlement;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.auth.AuthenticationProvider;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.purchasing.Receipt;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.SharedPreferencesFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Client of the entitlement endpoint: sign-in state and token, project info (auth URLs, bundle
 * id), the entitlement cache, offers, receipts, content visibility and metered previews. The
 * server decides every entitlement; this class only caches its answers. Token, project info,
 * entitlements and metering state are kept in the "EntitlementPrefs" preferences.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    protected static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json");

    private static final String PREFS_NAME = "EntitlementPrefs";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_PROJECT_INFO = "projectInfo";
    private static final String KEY_ENTITLEMENTS = "entitlements";
    private static final String KEY_PREVIEW = "preview";

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The project's settings for sign-in, as sent by the projectInfo call.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ProjectInfo extends EntitlementResponse
    {
        public String bundleId;
        public boolean authenticationEnabled;
        public boolean authenticationUsingWebView;
        public String webAuthenticationBaseUrl;
        public String forgotPasswordUrl;
        public String createAccountUrl;
        public String signInUrl;
    }

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final DirectEntitlementService _directEntitlementService;
    private final AnalyticsTracker _analyticsTracker;
    private final DeviceUtils _deviceUtils;
    private final SharedPreferences _prefs;

    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

    private String _authToken = null;
    private ProjectInfo _projectInfo = new ProjectInfo();
    // Cached server answers by product id, entitlements and non-entitlements alike.
    private final Map<String, Entitlement> _entitlements = new LinkedHashMap<>();
    // Offers by element id.
    private final Map<String, List<Offer>> _offers = new HashMap<>();
    private ArticlePreviewResponse _preview = new ArticlePreviewResponse();
    // The remaining-previews count the metering toast was last shown for.
    private int _toastShownForRemaining = -1;

    @Inject
    public EntitlementService(
            SettingsService settingsService,
            HttpUtils httpUtils,
            DirectEntitlementService directEntitlementService,
            AnalyticsTracker analyticsTracker,
            DeviceUtils deviceUtils,
            SignalFactory signalFactory,
            SharedPreferencesFactory sharedPreferencesFactory,
            BackgroundExecutor executor)
    {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _directEntitlementService = directEntitlementService;
        _analyticsTracker = analyticsTracker;
        _deviceUtils = deviceUtils;
        _changedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
        _prefs = sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadState();

        // The auth screens read the project info on the UI thread, so it is fetched up front.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    refreshProjectInfo();
                }
                catch (IOException e)
                {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Project info refresh failed");
                }
            }
        });
    }

    //region Authentication

    /**
     * Signs in with the direct entitlement sign-in service, then has the token verified by the
     * entitlement server. Returns false when the credentials are refused; network and server
     * failures throw a temporary {@link EntitlementException}.
     */
    @Override
    public boolean authenticate(String username, String password, String url) throws Exception
    {
        DirectEntitlementResponse response;
        try
        {
            String serverUrl = url;
            if (serverUrl == null)
            {
                if (getProjectInfo().signInUrl == null)
                {
                    refreshProjectInfo();
                }
                serverUrl = getProjectInfo().signInUrl;
            }
            if (Strings.isNullOrEmpty(serverUrl))
            {
                throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "No sign-in URL in the project info", false);
            }
            response = _directEntitlementService.getToken(serverUrl, username, password, getBundleId());
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign-in request failed: " + e.getMessage(), true);
        }

        if (Strings.isNullOrEmpty(response.token))
        {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign in refused, code %d, error %s", response.httpResponseCode, response.errorCode);
            if (response.httpResponseCode >= 500)
            {
                throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "Sign-in service failed with " + response.httpResponseCode, true);
            }
            return false;
        }

        try
        {
            authenticateWithToken(response.token);
        }
        catch (IOException e)
        {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Token verification failed: " + e.getMessage(), true);
        }
        return true;
    }

    /**
     * Has the entitlement server verify the token and keeps the token it answers with.
     */
    public void authenticateWithToken(String token) throws IOException, EntitlementException
    {
        JsonNode result = request("authenticate", Collections.singletonMap("authToken", token));
        String verifiedToken = result.path("authToken").textValue();
        if (Strings.isNullOrEmpty(verifiedToken))
        {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "No token in the authenticate response", false);
        }
        setAuthToken(verifiedToken);
    }

    /**
     * Swaps the held token for a new one. A token the server refuses signs the user out.
     */
    public void refreshAuthToken() throws IOException
    {
        if (getAssociatedToken() == null)
        {
            return;
        }
        try
        {
            String token = request("refreshToken", Collections.emptyMap()).path("authToken").textValue();
            if (Strings.isNullOrEmpty(token))
            {
                throw new IOException("No token in the refreshToken response");
            }
            setAuthToken(token);
        }
        catch (EntitlementException e)
        {
            if (e.getErrorCode() != ViewerExceptionCode.UNAUTHORIZED)
            {
                throw new IOException(e);
            }
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Auth token refused, signing out");
            setAuthToken(null);
        }
    }

    /**
     * Ends the session on the server, then forgets the token and every cached entitlement.
     */
    @Override
    public void logout()
    {
        if (getAssociatedToken() != null)
        {
            try
            {
                request("signOut", Collections.emptyMap());
            }
            catch (IOException | EntitlementException e)
            {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "Sign out not confirmed by the entitlement server");
            }
        }
        setAuthToken(null);
    }

    /**
     * Reloads the project info, the token of a web sign-in made on this device, and the metering
     * state.
     */
    public void refreshProjectInfo() throws IOException
    {
        JsonNode result = call(KEY_PROJECT_INFO, null);
        ProjectInfo info = MAPPER.treeToValue(result, ProjectInfo.class);
        boolean wasEnabled;
        synchronized (this)
        {
            wasEnabled = _projectInfo.authenticationEnabled;
            _projectInfo = info;
            save(KEY_PROJECT_INFO, info);
        }
        if (wasEnabled != info.authenticationEnabled)
        {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", wasEnabled, info.authenticationEnabled, null));
        }

        String token = result.path("authToken").textValue();
        if (!Strings.isNullOrEmpty(token))
        {
            setAuthToken(token);
        }

        setPreview(MAPPER.treeToValue(call(KEY_PREVIEW, null), ArticlePreviewResponse.class));
    }

    @Override
    public synchronized boolean isAuthenticated()
    {
        return _authToken != null;
    }

    public synchronized String getAssociatedToken()
    {
        return _authToken;
    }

    @Override
    public synchronized boolean isAuthenticationEnabled()
    {
        return _projectInfo.authenticationEnabled;
    }

    @Override
    public synchronized boolean isAuthenticationUsingWebView()
    {
        return _projectInfo.authenticationUsingWebView;
    }

    /**
     * A URI template with the variables uuid, bundleVersion, bundleId and redirectUrl.
     */
    public synchronized String getWebAuthenticationBaseURL()
    {
        return _projectInfo.webAuthenticationBaseUrl;
    }

    public synchronized String getBundleId()
    {
        return _projectInfo.bundleId;
    }

    public synchronized String getForgotPasswordUrl()
    {
        return _projectInfo.forgotPasswordUrl;
    }

    public synchronized String getCreateAccountUrl()
    {
        return _projectInfo.createAccountUrl;
    }

    /**
     * Dispatches "isAuthenticated" (Boolean) when the user signs in or out, and
     * "authTokenChanged" (the new token) when the token of a signed-in user changes.
     */
    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
    {
        return _changedSignal;
    }

    //endregion

    //region Entitlements

    /**
     * Asks the server about the products and caches its answers; a product it does not answer
     * for is cached as not entitled. Dispatches the ids whose entitlement changed.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException
    {
        if (productIds == null || productIds.isEmpty())
        {
            return;
        }

        JsonNode result = call(KEY_ENTITLEMENTS, Collections.singletonMap("productIds", productIds));
        Map<String, Entitlement> answers = new HashMap<>();
        for (JsonNode node : result.path(KEY_ENTITLEMENTS))
        {
            Entitlement entitlement = MAPPER.treeToValue(node, Entitlement.class);
            answers.put(entitlement.getProductId(), entitlement);
        }

        List<String> changed = new ArrayList<>();
        synchronized (this)
        {
            for (String productId : productIds)
            {
                Entitlement entitlement = answers.get(productId);
                if (entitlement == null)
                {
                    entitlement = new Entitlement(productId);
                }
                Entitlement old = _entitlements.put(productId, entitlement);
                if ((old != null && old.isEntitlement()) != entitlement.isEntitlement())
                {
                    changed.add(productId);
                }
            }
            saveEntitlements();
        }
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Entitlements refreshed for %s, changed: %s", productIds, changed);

        if (!changed.isEmpty())
        {
            _entitlementsChangedSignal.dispatch(changed);
        }
    }

    public Entitlement getExistingEntitlement(List<String> productIds)
    {
        return getExistingEntitlement(productIds, false);
    }

    /**
     * The cached answer for the products: an entitlement to any of them if there is one, else a
     * non-entitlement, else null. Expired answers count only with useExpired.
     */
    public synchronized Entitlement getExistingEntitlement(List<String> productIds, boolean useExpired)
    {
        Entitlement found = null;
        if (productIds != null)
        {
            long now = System.currentTimeMillis();
            for (String productId : productIds)
            {
                Entitlement entitlement = _entitlements.get(productId);
                if (entitlement != null && (useExpired || !entitlement.isExpired(now)))
                {
                    if (entitlement.isEntitlement())
                    {
                        return entitlement;
                    }
                    if (found == null)
                    {
                        found = entitlement;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Drops the cached non-entitlements, so the next check asks the server again.
     */
    public synchronized void clearNonEntitlements()
    {
        Iterator<Entitlement> it = _entitlements.values().iterator();
        while (it.hasNext())
        {
            if (!it.next().isEntitlement())
            {
                it.remove();
            }
        }
        saveEntitlements();
    }

    /**
     * Dispatches the product ids whose entitlement changed.
     */
    public Signal<List<String>> getEntitlementsChangedSignal()
    {
        return _entitlementsChangedSignal;
    }

    /**
     * Has the server verify a store receipt and grant its product to this user and device.
     */
    public void addReceipt(Receipt receipt) throws IOException, EntitlementException
    {
        if (receipt == null)
        {
            throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "No receipt", (String) null);
        }
        request("receipts", receipt);
        DpsLog.d(DpsLogCategory.PURCHASING, "Receipt for %s accepted", receipt.productId);
    }

    //endregion

    //region Offers

    public void refreshOffers(ContentElement<?> element) throws IOException
    {
        List<String> productIds = element.getProductIds();
        List<Offer> offers = new ArrayList<>();
        if (!productIds.isEmpty())
        {
            JsonNode result = call("offers", Collections.singletonMap("productIds", productIds));
            for (JsonNode node : result.path("offers"))
            {
                offers.add(MAPPER.treeToValue(node, Offer.class));
            }
        }
        synchronized (this)
        {
            _offers.put(element.getId(), offers);
        }
    }

    /**
     * The offers of the last refresh for the element, or null.
     */
    public synchronized List<Offer> getExistingOffers(ContentElement<?> element)
    {
        return _offers.get(element.getId());
    }

    //endregion

    //region Visibility and metering

    /**
     * Asks the server which of the restricted collection's elements this user may see.
     */
    public ContentVisibilityResponse getContentVisibility(Map<String, String> restrictedCollectionMap) throws IOException
    {
        JsonNode result = call("contentVisibility", Collections.singletonMap("restrictedCollectionMap", restrictedCollectionMap));
        return MAPPER.treeToValue(result, ContentVisibilityResponse.class);
    }

    /**
     * Counts a preview of the article with the server. Failures are logged only.
     */
    public void registerArticleViewed(Article article)
    {
        try
        {
            JsonNode result = call(KEY_PREVIEW, Collections.singletonMap("articleId", article.getEntityId()));
            setPreview(MAPPER.treeToValue(result, ArticlePreviewResponse.class));
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.METERING, e, "Registering the preview of %s failed", article.getEntityId());
        }
    }

    /**
     * The metering state of the last server answer; replaced, never changed, by later answers.
     */
    public synchronized ArticlePreviewResponse getArticlePreviewResponse()
    {
        return _preview;
    }

    /**
     * True once for each count of remaining previews, so the toast shows when the count changes.
     */
    public synchronized boolean shouldShowMeteringToast()
    {
        boolean show = _preview.enabled && _preview.remainingPreviews > 0 && _preview.remainingPreviews != _toastShownForRemaining;
        if (show)
        {
            _toastShownForRemaining = _preview.remainingPreviews;
        }
        return show;
    }

    /**
     * Dispatches true when the previews run out and false when they are available again.
     */
    public Signal<Boolean> getPreviewsDepletedSignal()
    {
        return _previewsDepletedSignal;
    }

    //endregion

    //region Helpers

    private synchronized ProjectInfo getProjectInfo()
    {
        return _projectInfo;
    }

    private void setAuthToken(String token)
    {
        String oldToken;
        List<String> lost = new ArrayList<>();
        synchronized (this)
        {
            oldToken = _authToken;
            if (Objects.equal(oldToken, token))
            {
                return;
            }
            _authToken = token;
            _prefs.edit().putString(KEY_AUTH_TOKEN, token).apply();

            if (token == null)
            {
                // Signed out: nothing cached for the user may outlive the session.
                for (Entitlement entitlement : _entitlements.values())
                {
                    if (entitlement.isEntitlement())
                    {
                        lost.add(entitlement.getProductId());
                    }
                }
                _entitlements.clear();
                saveEntitlements();
            }
            else
            {
                // Signed in: what the user did not own before must be asked again.
                clearNonEntitlements();
            }
        }

        if (oldToken == null || token == null)
        {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", oldToken != null, token != null, null));
        }
        else
        {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", oldToken, token, null));
        }
        if (!lost.isEmpty())
        {
            _entitlementsChangedSignal.dispatch(lost);
        }
    }

    private void setPreview(ArticlePreviewResponse preview)
    {
        if (preview.consumedPreviews == null)
        {
            preview.consumedPreviews = new HashSet<>();
        }
        boolean depleted = isDepleted(preview);
        synchronized (this)
        {
            boolean wasDepleted = isDepleted(_preview);
            _preview = preview;
            save(KEY_PREVIEW, preview);
            if (depleted == wasDepleted)
            {
                return;
            }
        }
        DpsLog.d(DpsLogCategory.METERING, "Previews depleted: %b", depleted);
        _previewsDepletedSignal.dispatch(depleted);
    }

    private static boolean isDepleted(ArticlePreviewResponse preview)
    {
        return preview.enabled && preview.remainingPreviews <= 0;
    }

    private void loadState()
    {
        _authToken = _prefs.getString(KEY_AUTH_TOKEN, null);
        try
        {
            String projectInfo = _prefs.getString(KEY_PROJECT_INFO, null);
            if (projectInfo != null)
            {
                _projectInfo = MAPPER.readValue(projectInfo, ProjectInfo.class);
            }
            String entitlements = _prefs.getString(KEY_ENTITLEMENTS, null);
            if (entitlements != null)
            {
                for (Entitlement entitlement : MAPPER.readValue(entitlements, Entitlement[].class))
                {
                    _entitlements.put(entitlement.getProductId(), entitlement);
                }
            }
            String preview = _prefs.getString(KEY_PREVIEW, null);
            if (preview != null)
            {
                _preview = MAPPER.readValue(preview, ArticlePreviewResponse.class);
                if (_preview.consumedPreviews == null)
                {
                    _preview.consumedPreviews = new HashSet<>();
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Stored entitlement state unreadable");
        }
    }

    private void saveEntitlements()
    {
        save(KEY_ENTITLEMENTS, _entitlements.values());
    }

    private void save(String key, Object value)
    {
        try
        {
            _prefs.edit().putString(key, MAPPER.writeValueAsString(value)).apply();
        }
        catch (JsonProcessingException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Could not store %s", key);
        }
    }

    /**
     * {@link #request} for callers that report every failure as an IOException.
     */
    private JsonNode call(String path, Object body) throws IOException
    {
        try
        {
            return request(path, body);
        }
        catch (EntitlementException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * GETs (null body) or POSTs (body as JSON) {entitlement endpoint}/{path} with the project id,
     * device id and app version as query parameters and the held token in "x-es-auth-token". A
     * failed status throws an EntitlementException with the code and message from the error body.
     */
    private JsonNode request(String path, Object body) throws IOException, EntitlementException
    {
        String endpoint = _settingsService.getEntitlementEndpoint();
        if (Strings.isNullOrEmpty(endpoint))
        {
            throw new IOException("No entitlement endpoint");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("projectId", _settingsService.getProjectId()));
        params.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
        params.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(endpoint + "/" + path + "?" + _httpUtils.encodeUrlParameters(params))
                .addHeader("Accept", CONTENT_TYPE_JSON.toString());
        String token = getAssociatedToken();
        if (token != null)
        {
            builder.addHeader("x-es-auth-token", token);
        }
        if (body != null)
        {
            builder.post(RequestBody.create(CONTENT_TYPE_JSON, MAPPER.writeValueAsString(body)));
        }

        Response response = OkHttp2Instrumentation.newCall(_httpUtils.getHttpClient(), OkHttp2Instrumentation.build(builder)).execute();
        ResponseBody responseBody = response.body();
        try
        {
            String text = responseBody.string();
            if (!response.isSuccessful())
            {
                EntitlementResponse error = new EntitlementResponse();
                try
                {
                    error = MAPPER.readValue(text, EntitlementResponse.class);
                }
                catch (IOException e)
                {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Error body of %s is not JSON", path);
                }
                ViewerExceptionCode code = (response.code() == 401) ? ViewerExceptionCode.UNAUTHORIZED : ViewerExceptionCode.BAD_RESPONSE;
                if (error != null && error.errorCode != null)
                {
                    try
                    {
                        code = ViewerExceptionCode.valueOf(error.errorCode);
                    }
                    catch (IllegalArgumentException e)
                    {
                        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Unknown error code %s", error.errorCode);
                    }
                }
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Entitlement call %s failed with %d (%s)", path, response.code(), code);
                throw new EntitlementException(code, "Entitlement call " + path + " failed with " + response.code(), error == null ? null : error.message);
            }
            return MAPPER.readTree(text.isEmpty() ? "{}" : text);
        }
        finally
        {
            try
            {
                responseBody.close();
            }
            catch (IOException ignored) { }
        }
    }

    //endregion
}
