/*
 * GlideUrl whose own address is the down-sampled image URL, carrying the content element it
 * belongs to and the full-size original URL. getOriginalCacheKey builds a throwaway GlideUrl for
 * the original address to compute its cache key, or returns null when no original URL was given.
 * DpsContentElementFetcher uses that key as a second local file name to try.
 */
package pridanix.mirum.glide;

import pridanix.mirum.model.ContentElement;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final String _originalUrl;

    public DpsGlideUrl(ContentElement contentElement, String downSampledUrl, String originalUrl) {
        super(downSampledUrl, Headers.DEFAULT);

        _contentElement = contentElement;
        _originalUrl = originalUrl;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public String getOriginalCacheKey() {
        String cacheKey = null;
        if (_originalUrl != null) {
            final GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
            cacheKey = origGlideUrl.getCacheKey();
        }

        return cacheKey;
    }
}
