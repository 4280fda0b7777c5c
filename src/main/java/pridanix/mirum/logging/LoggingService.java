/*
 * Builds client error events and posts them to a server endpoint off the calling thread. A caller
 * gets a LogBuilder, sets only the fields it knows and calls send(), which turns them into a JSON
 * string at once and queues a task on the background executor. That task asks SettingsService for
 * the endpoint at that moment and posts the string through the shared HTTP client, wrapped by the
 * instrumentation helpers. A JSON error, a missing endpoint, an I/O error or a non-success status
 * each ends in a log line and returns nothing to the caller.
 */
package pridanix.mirum.logging;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports client errors to the server. Callers chain a {@link LogBuilder} and call
 * {@link LogBuilder#send()}, which POSTs one JSON event to the "logging" endpoint of the
 * configuration service in the background:
 * {"entityId": ..., "clientEvent": "UpdateError", "clientEventErrorType": "unexpectedResponse",
 * "message": ..., "payload": {"httpStatusCode": "404", "message": ...}, "timestamp": epoch ms}.
 * Unset fields are left out. A failed post is only logged.
 */
@Singleton
public class LoggingService {

    /**
     * The charset in the media type makes RequestBody.create encode the body string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** The client events the app reports. */
    public enum ClientEvent {
        /**
         * Each event is sent by its constant name, so renaming a constant changes the value the
         * server receives.
         */
        UpdateError,
        ArticleUpdateError,
        ArticleDownloadError,
        ArticleManifestError,
        ArticleParseError,
        EntitlementUpdateError,
        DownloadError
    }

    /** What kind of failure caused the event. */
    public enum ClientEventErrorType {
        /**
         * Lower-case names are sent as written, e.g. "xmlParse".
         */
        unexpectedResponse,
        xmlParse,
        missingData
    }

    /** Details of a failed server response. */
    public static class ClientEventPayload {
        /**
         * Kept as a string, so the JSON carries "404" in quotes rather than a number.
         */
        public String httpStatusCode;
        public String message;
    }

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final BackgroundExecutor _executor;

    @Inject
    public LoggingService(SettingsService settingsService, HttpUtils httpUtils, BackgroundExecutor executor) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _executor = executor;
    }

    public LogBuilder createLogBuilder() {
        return new LogBuilder();
    }

    /**
     * Collects one event. Nothing is sent until {@link #send()}.
     */
    public class LogBuilder {
        private String _entityId;
        private ClientEvent _clientEvent;
        private ClientEventErrorType _errorType;
        private ClientEventPayload _payload;
        private String _message;

        public LogBuilder setEntityId(String entityId) {
            _entityId = entityId;
            return this;
        }

        public LogBuilder setClientEvent(ClientEvent clientEvent) {
            _clientEvent = clientEvent;
            return this;
        }

        public LogBuilder setClientEventErrorType(ClientEventErrorType errorType) {
            _errorType = errorType;
            return this;
        }

        public LogBuilder setPayload(ClientEventPayload payload) {
            _payload = payload;
            return this;
        }

        public LogBuilder setMessage(String message) {
            _message = message;
            return this;
        }

        /**
         * Posts the event on the background executor.
         */
        public void send() {
            // The body is built here on the caller's thread, so setter calls made after send() do
            // not change an event already queued.
            final String body;
            try {
                body = toJson().toString();
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.LOGGING, e, "Could not build the %s event", _clientEvent);
                // On a JSON error nothing is queued and the event is lost.
                return;
            }
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    post(body);
                }
            });
        }

        JSONObject toJson() throws JSONException {
            JSONObject event = new JSONObject();
            // putOpt skips null values, so an unset field is absent from the JSON rather than sent
            // as null.
            event.putOpt("entityId", _entityId);
            event.putOpt("clientEvent", _clientEvent == null ? null : _clientEvent.name());
            event.putOpt("clientEventErrorType", _errorType == null ? null : _errorType.name());
            event.putOpt("message", _message);
            if (_payload != null) {
                JSONObject payload = new JSONObject();
                payload.putOpt("httpStatusCode", _payload.httpStatusCode);
                payload.putOpt("message", _payload.message);
                // A payload whose two fields are both null still appears, as an empty object {}.
                event.put("payload", payload);
            }
            // The timestamp is taken when send() builds the body, not when the background post
            // happens.
            event.put("timestamp", System.currentTimeMillis());
            return event;
        }
    }

    private void post(String body) {
        try {
            // Read at post time, so an endpoint configured after send() but before the task runs
            // is still used.
            String endpoint = _settingsService.getLoggingEndpoint();
            if (endpoint == null) {
                DpsLog.w(DpsLogCategory.LOGGING, "No logging endpoint, dropping event %s", body);
                return;
            }
            Request request = OkHttp2Instrumentation.build(_httpUtils.createRequestBuilder()
                    .url(endpoint)
                    .post(RequestBody.create(JSON, body)));
            Response response = OkHttp2Instrumentation.newCall(_httpUtils.getHttpClient(), request).execute();
            // Only the status code is used, so the body is closed right away to give back the
            // connection.
            response.body().close();
            if (!response.isSuccessful()) {
                DpsLog.w(DpsLogCategory.LOGGING, "Logging endpoint answered %d", response.code());
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.LOGGING, e, "Failed to send event %s", body);
        }
    }
}
