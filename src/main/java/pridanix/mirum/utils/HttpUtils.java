package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.joins.UnversionedReference;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app-wide OkHttp client and the helpers that build requests for it.
 */
@Singleton
public class HttpUtils {

    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_SECONDS = 60;

    private static final String UNRESERVED = "-._~";
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=%";

    private final OkHttpClient _httpClient;
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils() {
        _httpClient = new OkHttpClient();
        _httpClient.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        _httpClient.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        _httpClient.setWriteTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @return the shared client; every request of the app goes through it so connections are pooled
     */
    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * Set once by SettingsService. Preview content is unpublished and changes often, so in preview
     * mode every request asks caches along the way not to answer from a stored copy.
     */
    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * @return a new builder; in preview mode it carries "Cache-Control: no-cache"
     */
    public Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        if (_isPreview) {
            builder.header("Cache-Control", "no-cache");
        }
        return builder;
    }

    /**
     * @return a copy of the request that accepts only the given (versioned) mime type
     */
    public Request addMimeType(Request request, String mimeType) {
        return request.newBuilder().header("Accept", mimeType).build();
    }

    /**
     * True if the response's Content-Type is the requested mime type. Letter case and the spaces
     * between parameters are ignored, so "a/b;version=1" matches "a/b; version=1".
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        if (contentType == null || mimeType == null) {
            DpsLog.w(DpsLogCategory.NETWORK, "Missing content type for %s, expected %s", response.request().urlString(), mimeType);
            return false;
        }
        boolean valid = normalizeMimeType(contentType).equals(normalizeMimeType(mimeType));
        if (!valid) {
            DpsLog.w(DpsLogCategory.NETWORK, "Content type %s does not match %s", contentType, mimeType);
        }
        return valid;
    }

    private static String normalizeMimeType(String mimeType) {
        return mimeType.replaceAll("\\s+", "").toLowerCase();
    }

    /**
     * @return the parameters as a query string, e.g. "role=viewer&a=b%20c"; names and values are
     * percent-encoded as UTF-8
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : parameters) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(pair.getName(), false));
            if (pair.getValue() != null) {
                query.append('=').append(encode(pair.getValue(), false));
            }
        }
        return query.toString();
    }

    /**
     * Builds the href of an entity from the current publication's "getEntity" link, a URI template
     * with the variables entityType (see {@link EntityType#toEdsIdString()}), entityName and
     * deviceSegment; e.g. "/publication/p1/{entityType}/{entityName}{?deviceSegment}".
     *
     * @throws IllegalStateException if there is no publication with a getEntity link
     */
    public String createGetEntityHref(EntityType type, String entityName, String segment) {
        UnversionedReference<Publication> publication = MainApplication.getPublication();
        String template = publication == null ? null : publication.getCurrent().getGetEntityHref();
        if (template == null) {
            throw new IllegalStateException("The publication has no getEntity link");
        }
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("entityType", type.toEdsIdString());
        vars.put("entityName", entityName);
        vars.put("deviceSegment", segment);
        return expandTemplates(template, vars);
    }

    /**
     * Expands a URI template (RFC 6570 up to level 3: the operators + # . / ; ? &amp; and lists of
     * variables) with string values. Undefined (missing or null) variables are left out, as the
     * RFC says. Example: "aemm://auth{?errorCode,requestId}" with requestId=7 gives
     * "aemm://auth?requestId=7".
     */
    public String expandTemplates(String template, Map<String, String> vars) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                result.append(template, pos, template.length());
                break;
            }
            result.append(template, pos, open);
            expandExpression(template.substring(open + 1, close), vars, result);
            pos = close + 1;
        }
        return result.toString();
    }

    private static void expandExpression(String expression, Map<String, String> vars, StringBuilder out) {
        char op = expression.isEmpty() ? 0 : expression.charAt(0);
        String first = "";
        String separator = ",";
        boolean named = false;
        String ifEmpty = "";
        boolean allowReserved = false;
        switch (op) {
            case '+': allowReserved = true; break;
            case '#': first = "#"; allowReserved = true; break;
            case '.': first = "."; separator = "."; break;
            case '/': first = "/"; separator = "/"; break;
            case ';': first = ";"; separator = ";"; named = true; break;
            case '?': first = "?"; separator = "&"; named = true; ifEmpty = "="; break;
            case '&': first = "&"; separator = "&"; named = true; ifEmpty = "="; break;
            default: op = 0;
        }
        String names = op == 0 ? expression : expression.substring(1);
        boolean isFirst = true;
        for (String name : names.split(",")) {
            name = name.trim();
            String value = vars.get(name);
            if (value == null) {
                continue;
            }
            out.append(isFirst ? first : separator);
            isFirst = false;
            if (named) {
                out.append(name);
                if (value.isEmpty()) {
                    out.append(ifEmpty);
                    continue;
                }
                out.append('=');
            }
            out.append(encode(value, allowReserved));
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character that is not unreserved (and, when
     * allowed, not reserved).
     */
    private static String encode(String value, boolean allowReserved) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || UNRESERVED.indexOf(c) >= 0 || (allowReserved && RESERVED.indexOf(c) >= 0)) {
                out.append(c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return out.toString();
    }
}
