package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.HttpUtils;

import android.app.SearchManager;
import android.content.Intent;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns what a collection screen was started with (intent extras, a {@link LoadAt}) into the
 * collection element the screen shows.
 */
@Singleton
public class CollectionViewUtils {

    /** Intent extra (also a push payload key) holding a navto URI. */
    static final String EXTRA_NAVTO = "navto";
    /** Intent extra holding a serialized {@link LoadAt}. */
    static final String EXTRA_LOAD_AT = "load_at";

    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject OperationFactory _operationFactory;

    @Inject
    public CollectionViewUtils() {
    }

    /**
     * @return the navto URI the intent asks for (its "navto" extra, or the data of a
     *         dps.action.NAVTO intent, as the manifest's filter takes it), or null.
     */
    public String getNavToFromIntent(Intent intent) {
        if (intent != null && !intent.hasExtra(EXTRA_NAVTO) && "dps.action.NAVTO".equals(intent.getAction())) {
            return intent.getDataString();
        }
        return intent == null ? null : intent.getStringExtra(EXTRA_NAVTO);
    }

    /**
     * A search intent gives a search load, an intent with a "load_at" extra gives that load, and
     * anything else gives null (the top-level content).
     */
    public LoadAt getLoadAtFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, intent.getStringExtra(SearchManager.QUERY), (LoadAt.Target) null);
        }
        Serializable loadAt = intent.getSerializableExtra(EXTRA_LOAD_AT);
        return loadAt instanceof LoadAt ? (LoadAt) loadAt : null;
    }

    /**
     * Looks up the element of a load that names a stored element (or the top-level content),
     * without any network access. Loads that need resolving give null.
     */
    public CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {
        if (loadAt == null) {
            Publication publication = MainApplication.getPublication().getCurrent();
            return publication.getTopLevelContent();
        }
        switch (loadAt.getType()) {
            case LOAD_VIA_TOP_LEVEL_CONTENT:
            case LOAD_VIA_ELEMENT_ID:
            case LOAD_VIA_LOCAL_CACHE:
                return queryElement(loadAt.getCollectionElementId());
            default:
                return null;
        }
    }

    /**
     * Resolves the element of any load, refreshing the publication when it is still a shell.
     * Runs off the main thread.
     */
    public CollectionElement loadCollectionElement(LoadAt loadAt) throws InterruptedException, OperationException {
        UnversionedReference<Publication> publicationReference = MainApplication.getPublication();
        if (publicationReference.getCurrent().isShell()) {
            publicationReference.getCurrent().refresh().waitForCompletion();
        }
        Publication publication = publicationReference.getCurrent();
        if (loadAt == null) {
            return publication.getTopLevelContent();
        }
        CollectionElement element;
        switch (loadAt.getType()) {
            case LOAD_VIA_TOP_LEVEL_CONTENT:
            case LOAD_VIA_ELEMENT_ID:
            case LOAD_VIA_LOCAL_CACHE:
                element = queryElement(loadAt.getCollectionElementId());
                if (element == null && loadAt.getType() == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
                    element = publication.getTopLevelContent();
                }
                return element;
            case LOAD_VIA_SEARCH:
            case LOAD_VIA_SEARCH_RESULT:
                return createSearchElement(publication, loadAt.getSearchString(), loadAt.getChildTarget());
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
                return createElementForTargets(loadAt.getParentTarget(), loadAt.getChildTarget());
            case LOAD_VIA_SIDELOADING:
            case LOAD_VIA_PHONEGAP_SERVER:
                return createLocalElement(publication, loadAt);
            default:
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Loads of type %s are not served by the collection view", loadAt.getType());
                return null;
        }
    }

    private CollectionElement queryElement(Integer id) {
        if (id == null || id < 0) {
            return null;
        }
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                return CollectionElement.getDao().queryForId(id);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load collection element %d", id);
                return null;
            }
        }
    }

    /**
     * A transient search collection for the keyword, built from the publication's search link.
     * It is a shell, unless an earlier search for the keyword is still held (then that one, already
     * run, comes back); the collection view refreshes a shell, which runs the search.
     */
    private CollectionElement createSearchElement(Publication publication, String keyword, LoadAt.Target focus) {
        Map<String, String> vars = new HashMap<>();
        vars.put("q", keyword);
        vars.put("deviceSegment", _settingsService.getSegmentName());

        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.isSearch = true;
        descriptor.isShell = true;
        descriptor.searchKeyword = keyword;
        descriptor.name = keyword;
        descriptor.entityId = "search:" + keyword;
        descriptor.publicationId = publication.getEntityId();
        descriptor.selfHref = _httpUtils.expandTemplates(publication.getSearchHref(), vars);

        Collection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);
        CollectionElement element = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
        focusOn(element, focus);
        return element;
    }

    /**
     * An element for the named collection (taken from the database, or a shell to refresh),
     * focused on the named child.
     */
    private CollectionElement createElementForTargets(LoadAt.Target parent, LoadAt.Target child) {
        LoadAt.Target collectionTarget = parent != null ? parent : child;
        if (collectionTarget == null || collectionTarget.name == null) {
            return null;
        }
        Collection collection = _databaseUtils.getLatestCollectionByName(collectionTarget.name);
        if (collection == null) {
            collection = _entityFactory.getOrCreateFilteredCollection(collectionTarget.name);
        }
        CollectionElement element = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
        focusOn(element, parent != null ? child : null);
        return element;
    }

    /**
     * A collection, opening to its content, of the articles the delivery service does not serve:
     * the article folders of a sideload (a download folder gives one article per sub-folder), or
     * the articles of a development server's articles.json (fetched unless the load carries them).
     * Neither it nor its articles are stored or refreshed.
     */
    private CollectionElement createLocalElement(Publication publication, LoadAt loadAt) {
        List<ArticleDescriptor> articles = new ArrayList<>();
        String name;
        if (loadAt.getType() == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
            name = loadAt.getPhonegapServer();
            List<ArticleDescriptor> served = loadAt.getArticleDescriptors() != null ? loadAt.getArticleDescriptors()
                    : _operationFactory.createDownloadAndParseArticlesJsonOperation().execute(name);
            if (served != null) {
                articles.addAll(served);
            }
        } else {
            name = "sideloaded";
            for (String dir : loadAt.getSideloadDirs()) {
                addSideloadedArticles(new File(dir), articles);
            }
        }

        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.name = name;
        descriptor.title = name;
        descriptor.entityId = _entityFactory.generateEntityId(EntityType.VIEW, name);
        descriptor.publicationId = publication.getEntityId();
        descriptor.openTo = "contentView";
        descriptor.isSideloaded = true;
        FilteredCollection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);

        List<CollectionElement> elements = new ArrayList<>();
        for (ArticleDescriptor article : articles) {
            article.isSideloaded = true;
            article.publicationId = publication.getEntityId();
            elements.add(_entityFactory.createCollectionElement(collection, _entityFactory.getOrCreateArticle(article), 0,
                    elements.size(), null, null, false));
        }
        collection.getEdsCollection().getChunks().initLeadingChunk(elements);
        return _entityFactory.createCollectionElement(null, collection, -1, 0, null, null, false);
    }

    private void addSideloadedArticles(File dir, List<ArticleDescriptor> articles) {
        switch (_articleViewUtils.getSideloadedDirectoryType(dir)) {
            case JUPITER_ARTICLE:
            case FOLIO_ARTICLE:
                ArticleDescriptor article = new ArticleDescriptor();
                article.name = dir.getName();
                article.title = dir.getName();
                article.entityId = _entityFactory.generateEntityId(EntityType.ARTICLE, dir.getName());
                article.accessState = "free";
                article.root = dir;
                article.isLegacyFolioFormat = !new File(dir, "manifest.xml").exists();
                // Its manifest is the one in the folder, relative to the article's root.
                LinkDescriptor manifest = new LinkDescriptor();
                manifest.name = "manifest";
                manifest.href = "manifest.xml";
                article.links = new HashMap<>();
                article.links.put(manifest.name, manifest);
                articles.add(article);
                break;
            case ARTICLE_COLLECTION:
                File[] children = dir.listFiles();
                if (children != null) {
                    Arrays.sort(children);
                    for (File child : children) {
                        if (child.isDirectory()) {
                            addSideloadedArticles(child, articles);
                        }
                    }
                }
                break;
            default:
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "No article in the sideloaded folder %s", dir);
        }
    }

    private static void focusOn(CollectionElement element, LoadAt.Target focus) {
        if (focus != null && focus.name != null) {
            element.setScrollPosition(new CollectionScrollPosition(focus.name),
                    new NavigationController.ScrollDescriptor(CollectionViewUtils.class, false), false);
        }
    }
}
