/*
 * Supplies image bytes for a DpsGlideUrl to Glide, preferring a file already stored under the
 * content element's root and otherwise fetching over the network. loadData turns the URL's cache
 * key into a file name through the injected DpsSafeKeyGenerator. It tries that name, then the name
 * built from the original-URL key, and if both miss it hands the URL to DpsOkHttpFetcher.
 * Whichever source was opened is kept in a field, so cleanup can close the file stream or delegate
 * to the network fetcher.
 */
package pridanix.mirum.glide;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.FilteredCollection;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;
    private final DpsGlideUrl _url;

    public DpsContentElementFetcher(DpsGlideUrl url) {
        _url = url;
        // Fills _safeKeyGenerator from the application graph; it has to happen here because
        // loadData relies on it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // The cache key wrapped with EmptySignature and passed through the safe key generator
        // becomes the file name looked up under the collection root.
        final DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        final String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        final ContentElement contentElement = _url.getContentElement();

        // Only Collection elements are looked up on disk, and loadFromLocalStorage casts to
        // FilteredCollection. Any other element type logs an error and goes straight to the
        // network.
        if (contentElement instanceof Collection) {
            File result = loadFromLocalStorage(contentElement, safeKey);
            // When the down-sampled file is missing and an original URL exists, the file stored
            // under the original URL's key is used instead.
            if ((result == null) && (_url.getOriginalCacheKey() != null)) {
                final DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                final String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                result = loadFromLocalStorage(contentElement, origSafeKey);
            }

            if (result != null) {
                DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
                _fileInputStream = new FileInputStream(result);
                return _fileInputStream;
            }
        } else {
            DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
        }

        // Reached on a disk miss or a non-Collection element; the fetcher is kept in a field so
        // cleanup can release it.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        // At most one of the two resources is set per load, so each is checked separately; nulling
        // the fields makes a second cleanup a no-op.
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (IOException e) {
                // Ignored.
            }

            _fileInputStream = null;
        }

        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // Glide identifies this fetch by the down-sampled URL's cache key, never the original one.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {

    }

    private File loadFromLocalStorage(ContentElement contentElement, String fileName) {
        // Returns null instead of a File when nothing exists at that name, which loadData treats
        // as a miss.
        File result = new File(((FilteredCollection) contentElement).getRoot(), fileName);
        if (!result.exists()) {
            result = null;
        }

        return result;
    }
}
