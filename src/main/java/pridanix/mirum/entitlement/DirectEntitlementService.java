/*
 * Signs a user in against a direct entitlement server and returns the reply as a
 * DirectEntitlementResponse. getToken builds an XML credentials body with DirectEntitlementParser
 * and posts it through the shared OkHttp client, sending app id, app version and device id as
 * query parameters. It then parses the XML body of a successful reply. The call is synchronous:
 * execute blocks the calling thread until the reply arrives, and network errors reach the caller
 * as IOException.
 */
package pridanix.mirum.entitlement;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.NameValuePair;

import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DirectEntitlementService
{
    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementParser _xmlParser;
    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    public DirectEntitlementService()
    {
    }

    /**
     * Never returns null: empty credentials, a failed HTTP status and a successful reply all yield
     * a response object. For a failed status only httpResponseCode is set. For a success the code
     * comes from the result element of the XML body, not from the HTTP status, and stays -1 if
     * that element is missing.
     */
    public DirectEntitlementResponse getToken(String serverUrl, String username, String password, String appId) throws IOException
    {
        DirectEntitlementResponse response;

        // Blank credentials skip the network call entirely.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
        {
            String postBody = _xmlParser.createCredentialsPayload(username, password);
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("appId", appId));
            params.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            params.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

            // The target is serverUrl plus /SignInWithCredentials and the parameters encoded by
            // HttpUtils; the XML body is posted with Accept set to application/xml.
            Request request = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder()
                    .url(serverUrl + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(params))
                    .post(RequestBody.create(CONTENT_TYPE_XML, postBody))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString()));

            OkHttpClient httpClient = _httpUtils.getHttpClient();
            // For any non-null client the call is created through OkHttp2Instrumentation.
            Call requestCall = (httpClient instanceof OkHttpClient) ? OkHttp2Instrumentation.newCall(httpClient, request) : httpClient.newCall(request);
            // A connection failure throws IOException here, before there is any body to close.
            Response httpResponse = requestCall.execute();
            ResponseBody responseBody = httpResponse.body();
            response = new DirectEntitlementResponse();
            try
            {
                if (httpResponse.isSuccessful())
                {
                    response = _xmlParser.parseSignInResponse(responseBody.byteStream());
                }
                else
                {
                    response.httpResponseCode = httpResponse.code();
                    DpsLog.e(
                            DpsLogCategory.ENTITLEMENT,
                            "Unsuccessful response code [%d] received from direct entitlement server.",
                            httpResponse.code());
                }
            }
            finally
            {
                // The body is closed whether parsing succeeds or throws, and a close failure is
                // ignored so it cannot replace the parse result or error.
                if (responseBody != null)
                {
                    try
                    {
                        responseBody.close();
                    }
                    catch (IOException ignored) { }
                }
            }

            // Keeps the result non-null whatever the parser returns.
            if (response == null)
            {
                response = new DirectEntitlementResponse();
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            response = new DirectEntitlementResponse();
        }

        return response;
    }
}
