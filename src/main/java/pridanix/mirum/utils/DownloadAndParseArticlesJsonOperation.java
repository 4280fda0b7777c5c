/*
 * Downloads articles.json from a given server on the injected background executor and parses it
 * into article descriptors. The calling thread blocks on a latch until the worker finishes. The
 * worker stores the parsed list in an instance field, which the caller returns afterwards.
 */
package pridanix.mirum.utils;

import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Wrapper around the get request to issue it synchronously on a background executor thread
 */
public class DownloadAndParseArticlesJsonOperation {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    ArticlesJsonParser _articlesJsonParser;

    /**
     * Written by the worker thread and read by the caller after the latch opens. It keeps its
     * value between calls on the same instance.
     */
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    @Inject
    BackgroundExecutor _executor;

    public ArrayList<ArticleDescriptor> execute(final String server) {
        // A count of one: the caller waits for the single worker run to finish.
        final CountDownLatch _latch = new CountDownLatch(1);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The server string becomes the host part of a plain-http URL.
                final String url = "http://" + server + "/articles.json";
                try {
                    final Request request = _httpUtils.createRequestBuilder().url(url).build();
                    final Response response = _httpUtils.getHttpClient().newCall(request).execute();

                    final ResponseBody responseBody = response.body();
                    try {
                        // A non-success response leaves _articleDescriptors unchanged.
                        if (response.isSuccessful()) {
                            _articleDescriptors =_articlesJsonParser.parse(responseBody.byteStream());

                        }
                    }
                    finally {
                        // The body is closed even if parsing throws. A failure while closing is
                        // ignored.
                        if (null != responseBody) {
                            try {
                                responseBody.close();
                            } catch (final IOException e) {
                            }
                        }
                    }
                } catch (IOException err) {
                } finally {
                    // Counting down in finally releases the waiting caller on success, on
                    // IOException and on any other exception.
                    _latch.countDown();
                }
            }
        });

        try {
            // Blocks the calling thread until the worker has counted down.
            _latch.await();
        } catch (InterruptedException e) {
            // interrupted; keep the interrupt status and return no result
            Thread.currentThread().interrupt();
            return null;
        }

        // Returns whatever the field holds. This is null if no call on this instance has parsed a
        // list.
        return _articleDescriptors;
    }
}
