/*
 * Glide image fetcher that runs the GlideUrl's address and headers as one blocking OkHttp call in
 * loadData() and returns the response body as a stream sized by its declared content length. The
 * call, body and stream are kept in fields so that cancel() can abort the request from outside and
 * cleanup() can close what loadData() opened. Dependencies are injected from the application graph
 * in the constructor, so that graph must exist before Glide asks the loader for a fetcher.
 */
package pridanix.mirum.glide;

import pridanix.mirum.MainApplication;
import pridanix.mirum.utils.HttpUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Glide fetcher that loads an image URL with the app's OkHttp client.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {
    @Inject
    HttpUtils _httpUtils;

    private final GlideUrl _url;
    /**
     * Volatile because cancel() may run on another thread than loadData(); it copies the field to
     * a local once before the null check.
     */
    private volatile Call _call = null;
    private InputStream _stream = null;
    private ResponseBody _responseBody = null;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        _call = _httpUtils.getHttpClient().newCall(requestBuilder.build());
        Response response = _call.execute();
        // The body is stored before the status check so that cleanup() still closes it when a
        // non-success response throws below.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
        }
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException e) {
            // Nothing more to free.
        }
    }

    @Override
    public String getId() {
        // Glide keys its caches by this value, so two URLs with the same cache key share cached
        // entries.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
