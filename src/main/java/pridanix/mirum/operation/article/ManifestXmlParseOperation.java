/*
 * Parses an article's manifest.xml into an ArticleManifestDescriptor and stores it on the article,
 * doing nothing if a manifest is already set. For an article that is not yet installed, it first
 * reads the manifests of the entity's other versions and indexes their resources by href and then
 * md5. It then copies into this article's folder any matching file that is missing locally, so
 * identical resources are reused. While those versions are read, each is registered as a purge
 * blocker with the PurgeManager and unregistered afterwards. If anything was copied, the article's
 * purgeable size is recomputed. _purgeManager is injected after construction and must be set
 * before doWork reaches the other-version step.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import static pridanix.mirum.debug.log.DpsLogCategory.ARTICLE_DOWNLOAD;
import static pridanix.mirum.debug.log.DpsLogCategory.ARTICLE_PROCESSING;
import static pridanix.mirum.debug.log.DpsLogCategory.PERFORMANCE;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

    private final Article _article;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final ArticleManifestXmlReader _articleManifestXmlReader;

    /**
     * Not a constructor argument: it is null until the injector fills it.
     */
    @Inject
    PurgeManager _purgeManager;

    public ManifestXmlParseOperation(Article article,
            FileUtils fileUtils,
            DatabaseUtils databaseUtils,
            StreamFactory streamFactory,
            ArticleManifestXmlReader articleManifestXmlReader) {
        super(true);
        _isCancelable = true;
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));
        // Skipping when a manifest is already present makes repeated runs a no-op.
        if (_article.getManifest() == null) {
            final String basePath = _article.getRoot().getAbsolutePath();
            DpsLog.d(ARTICLE_PROCESSING, "Beginning manifest parse for article %s at path %s",
                    _article.getId(), basePath);

            // The manifest is always read from manifest.xml directly under the article root.
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            final InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            final ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            // Files from other versions are reused only while the article is not installed.
            if (!_article.isInstalled(false)){
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }

            // For an HTML index manifest, every resource is also published as a shared resource.
            // toArray with an exact-size array copies the map values in iteration order.
            if(manifest.isHtmlIndexType()) {
                final Collection<Resource> resources = manifest.resources.values();
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            // The manifest is stored with the operation's _key and itself, the same pair other
            // mutating article calls here receive.
            _article.setManifest(_key, this, manifest);
            DpsLog.d(ARTICLE_PROCESSING, "Completed manifest parse for article %s at path %s",
                    _article.getId(), basePath);
            DpsLog.i(PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    /**
     * Returns early when the manifest has no resources or the database reports no other versions,
     * so no blockers are registered then. Otherwise the order is: block and index every prior
     * version, attempt a copy for each resource, unblock every prior version, then update the
     * size.
     */
    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article) {
        if (manifest.resources == null || manifest.resources.isEmpty()){
            return;
        }
        // The outer key is the resource href and the inner key is its md5. The value is the first
        // resource seen with that pair, together with its article root.
        HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap = new HashMap<>();
        List<Article> priorArticles = _databaseUtils.getOtherVersionArticles(article.getEntityId(),
                article.getId());
        if (priorArticles == null || priorArticles.isEmpty()){
            return;
        }

        Iterator<Article> priorIterator = priorArticles.iterator();
        while (priorIterator.hasNext()) {
            Article priorArticle = priorIterator.next();
            // The blocker is registered before that version's manifest is read, so its files stay
            // on disk until the copies below finish.
            _purgeManager.registerPurgeBlocker(priorArticle, this, false);
            updateOtherResourceMap(priorResourceMap, priorArticle);
        }

        boolean copied = false;
        Iterator<Resource> resourceIterator = manifest.resources.values().iterator();
        while (resourceIterator.hasNext()) {
            Resource resource = resourceIterator.next();
            // Using |= keeps copied true once any copy succeeds. It does not short-circuit, so a
            // copy is attempted for every resource.
            copied |= copyOtherResourceIfMatch(priorResourceMap, resource, article);
        }

        priorIterator = priorArticles.iterator();
        while (priorIterator.hasNext()) {
            Article priorArticle = priorIterator.next();
            _purgeManager.unregisterPurgeBlocker(priorArticle, this, false, false);
        }

        // The purgeable size changes only if at least one file landed in this article's folder.
        if (copied) {
            _purgeManager.updatePurgeableSize(_article);
        }
    }

    /**
     * Pairs a resource from another version with that version's root, so the source file path can
     * be rebuilt at copy time.
     */
    private static class ResourceWithBasePath {
        public final String basePath;
        public final Resource resource;

        public ResourceWithBasePath(Resource resource, String basePath) {
            this.basePath = basePath;
            this.resource = resource;
        }
    }

    /**
     * Reads another version's manifest and adds its resources to the map, with the first entry
     * winning. If two versions both list href "a.png" with md5 "x", the entry from the earlier
     * article in the list is kept. The same href with md5 "y" gets its own inner entry. Any
     * exception is logged and ends indexing for that version, but entries added before the failure
     * remain.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> map,
            Article article) {
        try {
            String basePath = article.getRoot().getAbsolutePath();
            File otherManifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            final InputStream isManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
            final ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader
                    .readArticleManifestXml(isManifestXml);
            if (otherManifestDesc == null || otherManifestDesc.resources == null) {
                return;
            }
            for (Resource resource : otherManifestDesc.resources.values()) {
                ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);
                HashMap<String, ResourceWithBasePath> hRefEntry = map.get(resource.href);
                if (hRefEntry != null) {
                    ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                    if (md5Entry == null) {
                        hRefEntry.put(resource.md5, resourceWithBasePath);
                    }
                } else {
                    map.put(resource.href, new HashMap<String, ResourceWithBasePath>());
                    map.get(resource.href).put(resource.md5, resourceWithBasePath);
                }
            }
        } catch (Exception e) {
            DpsLog.w(ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", article.getId());
        }
    }

    /**
     * Returns true only when a file was actually copied. It returns false when the target already
     * exists, when no other version has the same href, or when the href matches but the md5
     * differs.
     */
    private boolean copyOtherResourceIfMatch(HashMap<String, HashMap<String, ResourceWithBasePath>> map,
            Resource currentResource, Article currentArticle) {
        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);

        boolean copied = false;
        if (toFile.exists()) {
            return copied;
        }
        HashMap<String, ResourceWithBasePath> hRefEntry = map.get(currentResource.href);
        if (hRefEntry == null) {
            return copied;
        }
        ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);
        if (md5Entry == null) {
            return copied;
        }
        String otherArticleBasePath = md5Entry.basePath;
        // The map matched on href, so the source path is the other root joined with the same
        // relative href.
        File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);
        try {
            // A source whose size differs from the length its own manifest declares is not copied,
            // so a partial file is never reused.
            if (fromFile.exists() && fromFile.length() == md5Entry.resource.length) {
                // The href may contain subfolders, so the parent directories are created before
                // copying.
                toFile.getParentFile().mkdirs();
                _fileUtils.copy(fromFile, toFile);
                copied = true;
            }
        } catch (IOException e) {
            // A failed copy is only logged and reported as false.
            DpsLog.e(ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
        }
        return copied;
    }
}
