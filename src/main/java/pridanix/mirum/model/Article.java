/*
 * Keeps one article as a database row plus an in-memory parsed model, with reads and writes
 * guarded by the inherited read and write locks. A new article is built from an ArticleDescriptor:
 * it picks its storage directories, copies flags and links, and for sideloaded content marks every
 * content part as downloaded. Later descriptors go through updateWith, which collects one
 * PropertyChange per differing field and dispatches them together. Most setters require a
 * ModificationKey; the setters for stored columns clear the persisted flag when the value differs,
 * and those that signal do so after unlocking. postConstruct must run before setNamedAnchor,
 * because it creates the anchor signal, and it also puts the instance into the DAO's object cache.
 */
package pridanix.mirum.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.ArticlePreviewResponse;
import pridanix.mirum.model.enums.AccessState;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.article.RefreshProductIdsOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.ChangeSignalMessage;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A persisted article. Its files live in a directory named by a UUID, first under the cache
 * (tempRoot), then under the external files directory (root). Download progress is kept as
 * DownloadPart bits; the parsed article model (tiles, overlays, manifests) lives in memory only.
 */
@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {

    /**
     * One lock object shared by every Article instance; getDatabaseLock hands it to the base class
     * for database work.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static injection: getDao reads this field, so injection must have happened before the first
     * getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Article, String> _dao = null;

    public static Dao<Article, String> getDao() throws SQLException {
        // The DAO is built on the first call and reused afterwards; if _persistenceManager has not
        // been injected yet, this throws a NullPointerException.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class, "Article");
        }
        return _dao;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Parts of the article that are on disk. Bits combine, e.g. MANIFEST_XML | PRE_DOWNLOADED_ASSETS.
     */
    public enum DownloadPart {
        /**
         * Each part owns a separate bit, so parts can be OR'ed into one int; for example
         * MANIFEST_XML | PRE_DOWNLOADED_ASSETS gives 0x06. NOTHING is zero, so it cannot be tested
         * as a bit and is handled specially.
         */
        NOTHING(0x00), DOWNLOAD_INITIATED(0x01), MANIFEST_XML(0x02), PRE_DOWNLOADED_ASSETS(0x04),
        /**
         * PURGE_IN_PROGRESS is one of the parts that setDownloaded writes in place of all other
         * bits instead of adding to them.
         */
        ARTICLE_AND_OVERLAYS_XML(0x08), SHARED_RESOURCE_OBJECTS(0x10), PURGE_IN_PROGRESS(0x20);
        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    //region DB Fields
    @DatabaseField(columnName = "localStorageId")
    private String _localStorageId;
    /**
     * java.io.File is Serializable, so both directories are stored as serialized objects rather
     * than as path strings.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    private File _tempRoot;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    private File _root;
    /**
     * Starts at zero, so a new article counts as having nothing downloaded until setDownloaded
     * adds bits.
     */
    @DatabaseField(columnName = "downloadFlags")
    private int _downloadFlags = DownloadPart.NOTHING.mask;
    @DatabaseField(columnName = "lastAccessedTime")
    private long _lastAccessedTime;
    @DatabaseField(columnName = "manifestHref")
    private String _manifestHref;
    @DatabaseField(columnName = "contentHref")
    private String _contentHref;
    @DatabaseField(columnName = "productIdsHref")
    private String _productIdsHref;
    /**
     * Stored as the raw string from the descriptor; getAccessState runs AccessState.parse on it at
     * every read.
     */
    @DatabaseField(columnName = "accessState")
    private String _accessState;
    @DatabaseField(columnName = "hideFromBrowsePage")
    private boolean _hideFromBrowsePage;
    @DatabaseField(columnName = "isFitToScreen")
    private boolean _isFitToScreen;
    @DatabaseField(columnName = "isSmoothscrolling")
    private boolean _isSmoothscrolling;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;
    @DatabaseField(columnName = "adType")
    private String _adType;
    @DatabaseField(columnName = "adCategory")
    private String _adCategory;
    /**
     * LONG_STRING lets the text exceed the default length of a string column.
     */
    @DatabaseField(columnName = "articleText", dataType = DataType.LONG_STRING)
    private String _articleText;
    //endregion

    //region In-memory article model
    private boolean _isParsed = false;
    /**
     * None of these fields has a DatabaseField annotation, so an Article loaded from the database
     * starts with them null or false until applyParsedData or the setters fill them.
     */
    private ArticleManifestDescriptor _manifest = null;
    private ManifestJsonDescriptor _manifestJson = null;
    private List<Tile> _tiles = null;
    private LayoutType _layoutPolicy = null;
    private Dimension _dimensions = null;
    private boolean _isLegacyFolioFormat = false;
    private boolean _isMigrated = false;
    private boolean _isServedFromPhoneGap = false;
    private List<ArticleSharedResource> _articleSharedResources = null;
    private String _namedAnchor = null;
    /**
     * Created in postConstruct, so it is null on an instance whose postConstruct has not run.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;
    //endregion

    private final Object _refreshProductIdsLock = new Object();

    /**
     * Used by ORMLite and injection.
     */
    Article() {
        // Leaves every field at its default; ORMLite then fills the annotated columns.
        super();
    }

    public Article(ArticleDescriptor desc) {
        super(desc);
        // One random UUID names both directories, so the temporary and final locations share the
        // same child name under different parents.
        _localStorageId = UUID.randomUUID().toString();
        _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        // When the external cache is unavailable, the temporary directory falls back to the app's
        // internal cache directory.
        if (cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(cacheDir, _localStorageId);
        _accessState = desc.accessState;
        _hideFromBrowsePage = PrimitiveUtils.safeAssign(desc.hideFromBrowsePage);
        _isFitToScreen = PrimitiveUtils.safeAssign(desc.isFitToScreen);
        _isSmoothscrolling = PrimitiveUtils.safeAssign(desc.isSmoothscrolling);
        _isTrustedContent = PrimitiveUtils.safeAssign(desc.isTrustedContent);
        _adType = desc.adType;
        _adCategory = desc.adCategory;
        _articleText = desc.articleText;
        // Links are optional; without them all three hrefs stay null, and a null content href
        // makes isInstalled skip the shared-resource check.
        if (desc.links != null) {
            _manifestHref = getHref(desc.links, "manifest");
            _contentHref = getHref(desc.links, "contentUrl");
            _productIdsHref = getHref(desc.links, "productIds");
        }
        // Runs before the sideloaded branch because the line that sets _isParsed there reads
        // _isServedFromPhoneGap, which applyParsedData may have just taken from the descriptor.
        applyParsedData(desc);
        if (desc.isSideloaded) {
            // Already on the device: a sideloaded folder is the article's root and is only parsed;
            // a development server's article is loaded from its URL as it is.
            if (desc.root != null) {
                // Without a root in the descriptor, the UUID-based directory under the external
                // files directory is kept.
                _root = desc.root;
            }
            // Sets all four content bits (0x02|0x04|0x08|0x10 = 0x1E), so isInstalled(true) is
            // true with no download at all.
            _downloadFlags = DownloadPart.MANIFEST_XML.mask | DownloadPart.PRE_DOWNLOADED_ASSETS.mask
                    | DownloadPart.ARTICLE_AND_OVERLAYS_XML.mask | DownloadPart.SHARED_RESOURCE_OBJECTS.mask;
            // Overrides whatever applyParsedData set from desc.isParsed. A sideloaded folder whose
            // descriptor is not served from PhoneGap therefore ends up unparsed, even if
            // desc.isParsed was true.
            _isParsed = _isServedFromPhoneGap;
        }
    }

    /**
     * Returns null both when the named link is absent and when the link itself carries no href.
     */
    private static String getHref(Map<String, LinkDescriptor> links, String name) {
        LinkDescriptor link = links.get(name);
        return link != null ? link.href : null;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Creating the signal here is what makes setNamedAnchor and getNamedAnchorChangedSignal
        // usable.
        _namedAnchorChangedSignal = _signalFactory.createSignal();
        // The cast assumes the DAO's object cache is a ModelObjectCache. If getting the DAO fails,
        // the error is logged and the article is not put into the cache.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Article.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "Article";
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser, which turns the JSON stream into an ArticleDescriptor
        // for updateWith.
        return _entityParser.parseArticle(inputStream);
    }

    /**
     * Copies the in-memory article model of a parsed descriptor; null values are left alone.
     */
    private void applyParsedData(ArticleDescriptor desc) {
        // A parsed article XML marks the article parsed; entity descriptors leave the flag alone.
        if (Boolean.TRUE.equals(desc.isParsed)) {
            // The flag is only ever raised here; clearing it is left to setParsed.
            _isParsed = true;
        }
        // A descriptor without tiles keeps the current list. The Boolean fields below work the
        // same way, with null meaning "not given" rather than false.
        if (desc.tiles != null) {
            _tiles = desc.tiles;
        }
        if (desc.layoutPolicy != null) {
            _layoutPolicy = desc.layoutPolicy;
        }
        if (desc.dimensions != null) {
            _dimensions = desc.dimensions;
        }
        if (desc.isLegacyFolioFormat != null) {
            _isLegacyFolioFormat = desc.isLegacyFolioFormat;
        }
        if (desc.isMigrated != null) {
            _isMigrated = desc.isMigrated;
        }
        if (desc.isServedFromPhoneGap != null) {
            _isServedFromPhoneGap = desc.isServedFromPhoneGap;
        }
    }

    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        // Rejects other descriptor types before any lock is taken, so a wrong call changes
        // nothing.
        if (!(descriptor instanceof ArticleDescriptor)) {
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        }
        ArticleDescriptor desc = (ArticleDescriptor) descriptor;
        // Taking the write lock before the base update makes the base fields and the article
        // fields change together under one lock.
        _writeLock.lock();
        List<PropertyChange<Article>> changes = null;
        try {
            // Passes true so the base class does not signal; its changes are combined with the
            // article's and dispatched once in the finally block. The returned list must accept
            // further additions.
            changes = super.updateWith(key, caller, descriptor, true);
            // Every field follows this pattern: a null descriptor value never overwrites or clears
            // the field, and an equal value adds no change entry.
            if (desc.accessState != null && !desc.accessState.equals(_accessState)) {
                changes.add(new PropertyChange<Article>(this, "accessState", _accessState, desc.accessState, caller));
                _accessState = desc.accessState;
            }
            // The Boolean from the descriptor is unboxed for the comparison, so values are
            // compared, not references; the null check above keeps the unboxing from throwing.
            if (desc.hideFromBrowsePage != null && desc.hideFromBrowsePage != _hideFromBrowsePage) {
                changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, desc.hideFromBrowsePage, caller));
                _hideFromBrowsePage = desc.hideFromBrowsePage;
            }
            if (desc.isFitToScreen != null && desc.isFitToScreen != _isFitToScreen) {
                changes.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, desc.isFitToScreen, caller));
                _isFitToScreen = desc.isFitToScreen;
            }
            if (desc.isSmoothscrolling != null && desc.isSmoothscrolling != _isSmoothscrolling) {
                changes.add(new PropertyChange<Article>(this, "isSmoothscrolling", _isSmoothscrolling, desc.isSmoothscrolling, caller));
                _isSmoothscrolling = desc.isSmoothscrolling;
            }
            if (desc.isTrustedContent != null && desc.isTrustedContent != _isTrustedContent) {
                changes.add(new PropertyChange<Article>(this, "isTrustedContent", _isTrustedContent, desc.isTrustedContent, caller));
                _isTrustedContent = desc.isTrustedContent;
            }
            if (desc.adType != null && !desc.adType.equals(_adType)) {
                changes.add(new PropertyChange<Article>(this, "adType", _adType, desc.adType, caller));
                _adType = desc.adType;
            }
            if (desc.adCategory != null && !desc.adCategory.equals(_adCategory)) {
                changes.add(new PropertyChange<Article>(this, "adCategory", _adCategory, desc.adCategory, caller));
                _adCategory = desc.adCategory;
            }
            if (desc.articleText != null && !desc.articleText.equals(_articleText)) {
                changes.add(new PropertyChange<Article>(this, "articleText", _articleText, desc.articleText, caller));
                _articleText = desc.articleText;
            }
            // A link name missing from the map leaves its href untouched, the same way a null
            // field does.
            if (desc.links != null) {
                String manifestHref = getHref(desc.links, "manifest");
                if (manifestHref != null && !manifestHref.equals(_manifestHref)) {
                    changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, manifestHref, caller));
                    _manifestHref = manifestHref;
                }
                String contentHref = getHref(desc.links, "contentUrl");
                if (contentHref != null && !contentHref.equals(_contentHref)) {
                    changes.add(new PropertyChange<Article>(this, "contentHref", _contentHref, contentHref, caller));
                    _contentHref = contentHref;
                }
                String productIdsHref = getHref(desc.links, "productIds");
                if (productIdsHref != null && !productIdsHref.equals(_productIdsHref)) {
                    changes.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, productIdsHref, caller));
                    _productIdsHref = productIdsHref;
                }
            }
            // Tiles are compared by reference, so a new list with the same content still counts as
            // a change. The assignment itself happens in applyParsedData.
            if (desc.tiles != null && desc.tiles != _tiles) {
                changes.add(new PropertyChange<Article>(this, "tiles", _tiles, desc.tiles, caller));
            }
            // Runs after the tiles check so that the change entry above records the previous list
            // as its old value.
            applyParsedData(desc);
            if (!changes.isEmpty()) {
                // Any change, including a tiles change that is never stored, marks the row as
                // needing to be saved.
                _persisted.set(false);
            }
        } finally {
            // Listeners run after the lock is released. If the base update throws, changes is
            // still null and nothing is dispatched.
            _writeLock.unlock();
            if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    //region Download state
    public boolean isDownloaded(DownloadPart... parts) {
        // An empty call is rejected rather than answering true for "no parts".
        if (parts.length <= 0) {
            throw new IllegalArgumentException("Must specify at least one part");
        }
        _readLock.lock();
        try {
            // All given parts must hold. For example, with flags 0x06, (MANIFEST_XML) is true,
            // while (MANIFEST_XML, ARTICLE_AND_OVERLAYS_XML) is false because 0x06 & 0x08 is 0.
            for (DownloadPart part : parts) {
                if (part == DownloadPart.NOTHING) {
                    // NOTHING asks whether no bit is set at all, so with flags 0x06 it returns
                    // false.
                    if (_downloadFlags != DownloadPart.NOTHING.mask) {
                        return false;
                    }
                } else if ((_downloadFlags & part.mask) == 0) {
                    return false;
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace all flags; the other parts are
     * added, clearing a purge in progress first.
     */
    public void setDownloaded(ModificationKey key, Object caller, DownloadPart... parts) {
        // Any change to download state requires the key the base class validates; without it the
        // method throws before touching flags.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        int oldFlags;
        int newFlags;
        _writeLock.lock();
        try {
            oldFlags = _downloadFlags;
            // Parts apply in order, so a replacing part wipes those before it. For example,
            // (MANIFEST_XML, DOWNLOAD_INITIATED) leaves 0x01, while (DOWNLOAD_INITIATED,
            // MANIFEST_XML) leaves 0x03.
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                        break;
                    default:
                        // Adding a content part ends a purge: with flags 0x20, adding MANIFEST_XML
                        // first resets to 0 and then gives 0x02.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) != 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                }
            }
            newFlags = _downloadFlags;
            // An empty parts list or a repeat of the current bits leaves the flags equal, so
            // nothing is marked or signalled.
            if (oldFlags != newFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if (oldFlags != newFlags) {
            // The change carries the whole old and new masks as ints, not the individual parts.
            _changedSignal.dispatch(PropertyChange.createList(this, "downloadFlags", oldFlags, newFlags, caller));
        }
    }

    /**
     * True when the manifest and the files needed to show the article are on disk. With
     * includeSharedResources, an article with a content manifest also needs its shared resources.
     */
    public boolean isInstalled(boolean includeSharedResources) {
        boolean installed = isDownloaded(DownloadPart.MANIFEST_XML, DownloadPart.PRE_DOWNLOADED_ASSETS, DownloadPart.ARTICLE_AND_OVERLAYS_XML);
        // An article without a content href needs no shared resources, so the extra check is
        // skipped even when includeSharedResources is true.
        if (installed && includeSharedResources && getContentHref() != null) {
            installed = isDownloaded(DownloadPart.SHARED_RESOURCE_OBJECTS);
        }
        return installed;
    }

    public boolean isParsed() {
        _readLock.lock();
        try {
            return _isParsed;
        } finally {
            _readLock.unlock();
        }
    }

    public void setParsed(ModificationKey key, Object caller, boolean parsed) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        boolean changed;
        _writeLock.lock();
        try {
            changed = _isParsed != parsed;
            _isParsed = parsed;
            // Clearing the flag drops the manifest and tiles so they are re-read. Layout,
            // dimensions and the other parsed values are kept.
            if (!parsed) {
                _manifest = null;
                _tiles = null;
            }
        } finally {
            _writeLock.unlock();
        }
        if (changed) {
            // Only fires on a real change, so the old value is safely the opposite of the new one.
            _changedSignal.dispatch(PropertyChange.createList(this, "isParsed", !parsed, parsed, caller));
        }
    }
    //endregion

    //region Manifests and shared resources
    public ArticleManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }

    public void setManifest(ModificationKey key, Object caller, ArticleManifestDescriptor manifest) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        ArticleManifestDescriptor old;
        _writeLock.lock();
        try {
            old = _manifest;
            _manifest = manifest;
        } finally {
            _writeLock.unlock();
        }
        // Compared by reference; passing the same object again sends no signal. The persisted flag
        // is left alone because the manifest is not a database column.
        if (old != manifest) {
            _changedSignal.dispatch(PropertyChange.createList(this, "manifest", old, manifest, caller));
        }
    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The manifest.json is kept in memory only and is re-read after a restart.
     */
    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        // Unlike most setters, this needs no ModificationKey and dispatches no signal.
        _writeLock.lock();
        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The joins to this article's shared resources, loaded from the database on first use.
     */
    public List<ArticleSharedResource> getArticleSharedResources() {
        // Loading and replacing the list both hold ArticleSharedResource's database lock, so a
        // lazy load cannot interleave with setArticleSharedResources.
        synchronized (ArticleSharedResource.DATABASE_LOCK) {
            if (_articleSharedResources == null) {
                try {
                    // Selects the join rows whose article column matches this article, then copies
                    // them into a new ArrayList.
                    _articleSharedResources = new ArrayList<ArticleSharedResource>(ArticleSharedResource.getDao().queryForEq("article", this));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResources for %s", getId());
                    // On failure an empty list is cached, so later calls return it without
                    // querying again until the setter replaces it.
                    _articleSharedResources = new ArrayList<ArticleSharedResource>();
                }
            }
        }
        return _articleSharedResources;
    }

    public void setArticleSharedResources(ModificationKey key, List<ArticleSharedResource> articleSharedResources) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (ArticleSharedResource.DATABASE_LOCK) {
            // The copy means later changes to the caller's list do not reach the article; a null
            // argument throws a NullPointerException.
            _articleSharedResources = new ArrayList<ArticleSharedResource>(articleSharedResources);
        }
    }
    //endregion

    //region Named anchor
    /**
     * Asks the article view to scroll to the anchor once the content is shown.
     */
    public void setNamedAnchor(String namedAnchor) {
        String oldAnchor;
        _writeLock.lock();
        try {
            oldAnchor = _namedAnchor;
            _namedAnchor = namedAnchor;
        } finally {
            _writeLock.unlock();
        }
        // Fires on every call, even when the anchor is unchanged, and needs no ModificationKey,
        // unlike the other setters.
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, namedAnchor, this));
    }

    public String getAndResetNamedAnchor() {
        // Takes the write lock because reading also clears the anchor; the anchor is handed out
        // once, so a second call returns null.
        _writeLock.lock();
        try {
            String anchor = _namedAnchor;
            _namedAnchor = null;
            return anchor;
        } finally {
            _writeLock.unlock();
        }
    }

    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }
    //endregion

    //region Entitlement
    /**
     * A metered article can be previewed while the metering service grants previews, or when this
     * article already used one in the current period.
     */
    public boolean canPreview() {
        // Any state other than METERED returns false without consulting the entitlement service.
        if (getAccessState() != AccessState.METERED) {
            return false;
        }
        ArticlePreviewResponse preview = _entitlementService.getArticlePreviewResponse();
        // With previews enabled, remainingPreviews 2 gives true; remainingPreviews 0 gives true
        // only if consumedPreviews lists this article's entity id. Previews disabled, or a null
        // response, gives false.
        return preview != null && preview.enabled
                && (preview.remainingPreviews > 0
                || (preview.consumedPreviews != null && preview.consumedPreviews.contains(getEntityId())));
    }

    public RefreshProductIdsOperation refreshProductIds() {
        // The lock keeps one caller's check and start from interleaving with another's, and a
        // refresh that is already the current state-changing operation is returned instead of
        // starting a second one.
        synchronized (_refreshProductIdsLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof RefreshProductIdsOperation) {
                return (RefreshProductIdsOperation) op;
            }
            RefreshProductIdsOperation refresh = _operationFactory.createRefreshProductIdsOperation(this);
            try {
                refresh.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // The error is only logged, and the operation is still returned to the caller.
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return refresh;
        }
    }
    //endregion

    //region Getters
    public AccessState getAccessState() {
        _readLock.lock();
        try {
            // The raw string is parsed under the read lock, so a concurrent updateWith cannot swap
            // it mid-read.
            return AccessState.parse(_accessState);
        } finally {
            _readLock.unlock();
        }
    }

    public String getManifestHref() {
        _readLock.lock();
        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getContentHref() {
        _readLock.lock();
        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductIdsHref() {
        _readLock.lock();
        try {
            return _productIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFitToScreen() {
        _readLock.lock();
        try {
            return _isFitToScreen;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSmoothscrolling() {
        _readLock.lock();
        try {
            return _isSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isTrusted() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();
        try {
            return _adType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();
        try {
            return _adCategory;
        } finally {
            _readLock.unlock();
        }
    }

    public String getArticleText() {
        _readLock.lock();
        try {
            return _articleText;
        } finally {
            _readLock.unlock();
        }
    }

    public List<Tile> getTiles() {
        _readLock.lock();
        try {
            return _tiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy() {
        _readLock.lock();
        try {
            return _layoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public Dimension getDimensions() {
        _readLock.lock();
        try {
            return _dimensions;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        _readLock.lock();
        try {
            return _isLegacyFolioFormat;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isMigrated() {
        _readLock.lock();
        try {
            return _isMigrated;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isServedFromPhoneGap() {
        _readLock.lock();
        try {
            return _isServedFromPhoneGap;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * For a sideloaded folder this is the descriptor's own directory rather than the UUID-based
     * one.
     */
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }
    //endregion

    //region Purgeable
    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Only a different time marks the row for saving; no change signal is sent for access
            // time.
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    //endregion
}
