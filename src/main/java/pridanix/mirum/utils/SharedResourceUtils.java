package pridanix.mirum.utils;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.ArticleSharedResource;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves the files an article reaches through its shared resources: the article refers to a
 * shared resource folder by a symbolic folder name, and the files really live in the shared
 * resource's own folder.
 */
@Singleton
public class SharedResourceUtils {

    @Inject
    public SharedResourceUtils() {
    }

    /**
     * Rewrites a file URI that points into one of the article's symbolic shared resource folders
     * to the same file in the shared resource's folder.
     *
     * @return the rewritten URI, or the very same instance when no shared resource applies
     */
    public Uri convertArticleSharedResourceUri(Article article, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        String path = uri.getPath();
        for (ArticleSharedResource link : article.getArticleSharedResources()) {
            File from = link.getSymbolicLinkFrom();
            File to = link.getSymbolicLinkTo();
            if (from == null || to == null) {
                continue;
            }
            String prefix = from.getAbsolutePath() + File.separator;
            if (path.startsWith(prefix)) {
                return Uri.fromFile(new File(to, path.substring(prefix.length())));
            }
        }
        return uri;
    }

    /**
     * @return the mime type for the URL's file extension, or null if it is unknown
     */
    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            int dot = url.lastIndexOf('.');
            extension = dot < 0 ? "" : url.substring(dot + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
}
