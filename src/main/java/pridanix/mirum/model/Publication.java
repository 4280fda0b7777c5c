/*
 * Models a publication entity that is either built from a parsed PublicationDescriptor or loaded
 * as an ORMLite row, holding its links, flags, title and top-level collection element. The
 * descriptor constructor copies the fields and picks the top-level content descriptor.
 * postConstruct then registers the object in the model cache, and creates and persists that
 * collection and its element through the injected EntityFactory. updateWith merges a newer
 * descriptor under the write lock and returns one PropertyChange per changed field, while the
 * getters read under the read lock. getDao needs the static PersistenceManager to be injected
 * before its first call.
 */
package pridanix.mirum.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ContentDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.model.vo.PublicationDescriptor;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

    /**
     * Builds the collection and collection element used as top-level content, both in
     * postConstruct and in updateWith.
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * Static so that the static getDao can reach it; it is filled by static injection rather than
     * per instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Used only by jsonToDescriptor to turn a JSON stream into a PublicationDescriptor.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Created on the first getDao call and then shared by every Publication.
     */
    static Dao<Publication, String> _dao = null;
    /**
     * One monitor shared by all publications, handed to the Entity base through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Creates the DAO for the "Publication" table on the first call and returns the cached one
     * afterwards; if createDao throws, _dao stays null and the next call tries again.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (Publication._dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }



    /**
     * The "getEntity" link of the publication
     */
    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;
    /**
     * The "search" link of the publication
     */
    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * Whether social sharing is enabled
     */
    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    /**
     * The top level collection
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Stored as a foreign key, so a row loaded from the database holds only the element id until
     * getTopLevelContent replaces it with the full row; the flag above starts false for that
     * reason.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    /**
     * Kept from construction so postConstruct can build the collection and isSimilar can compare
     * its selfHref; it is not a column, so it is null on rows loaded from the database.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;


    /**
     * The "logo" link of the publication
     */
    @DatabaseField(columnName = "logo")
    private String _logoHref;

    /**
     * Derived rather than copied: true only when the descriptor enables search for the current
     * build mode and has a search link.
     */
    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * Used for rows loaded from the database and by the injection adapter; fields then come from
     * the row and from injection, and the top-level content is loaded lazily.
     */
    Publication() {
    }

    public Publication(PublicationDescriptor desc) {
        super(desc);
        this._title = desc.title;
        this._isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

        // The element is created from the descriptor in postConstruct, so getTopLevelContent must
        // not try to reload it from the database.
        this._hasLoadedTopLevelContent.set(true);

        // A missing link leaves the matching href null.
        if (desc.links != null) {
            final Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                this._getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                this._logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                this._searchHref = desc.links.get("search").href;
            }
        }

        // Computed from the descriptor rather than from _searchHref, and depends on the preflight
        // mode at construction time.
        this._isSearchEnabled = getIsSearchEnabledFromDesc(desc);


        this._topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        if (_topLevelContentDescriptor == null) {
            // Shell descriptors may lack top-level content, so only a full descriptor without it
            // is logged as a parsing error.
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        }
        else {
            // Tags the collection descriptor with this publication's entity id before
            // postConstruct builds the collection from it.
            _topLevelContentDescriptor.publicationId = this.getEntityId();
        }
    }

    /**
     * Adds this Publication to the object cache so that child objects can find
     * their parent while they are created, then creates and persists the top level content.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        // A SQLException from getDao is only logged, and the top-level content is still created
        // below.
        try {
            ((ModelObjectCache)Publication.getDao().getObjectCache()).silentPut(Publication.class, this.getId(), this);
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }


        if (_topLevelContentDescriptor != null) {
            // The cast holds because the constructor fills this field only from
            // getTopLevelContentDescriptor, which returns a CollectionDescriptor.
            Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)_topLevelContentDescriptor);
            _topLevelContent = (_entityFactory.createCollectionElement(null, collection, -1, 0, null, null));

            // The collection is persisted before the element that refers to it; a failure in
            // either is logged and the in-memory element is kept.
            try {
                collection.persist();
                _topLevelContent.persist();
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType() {
        return "Publication";
    }

    /**
     * Updates the Publication with a new descriptor
     * @param caller This is the object to associate with the fired PropertyChangeEvents
     * @param desc
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        // Any other descriptor type, including null, is rejected before the lock is taken.
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }
        PublicationDescriptor publicationDescriptor = (PublicationDescriptor)desc;
        this._writeLock.lock();
        List<PropertyChange<Publication>> changes = null;
        try {
            // Passes true as suppressChangeSignal whatever the caller gave; the list the base
            // returns is then extended with this class's changes.
            changes = super.updateWith(key,  caller, desc, true);

            // A null title in the descriptor keeps the current title; only a different non-null
            // title is recorded as a change.
            if (publicationDescriptor.title != null) {
                if (!publicationDescriptor.title.equals(this._title)) {
                    changes.add(new PropertyChange<Publication>(this, "title", this._title, publicationDescriptor.title, caller));
                    this._title = publicationDescriptor.title;
                }
            }


            if (publicationDescriptor.socialSharingEnabled != null) {
                // Boolean.equals on the autoboxed field compares values, so true against true
                // records no change.
                if (!publicationDescriptor.socialSharingEnabled.equals(this._isSocialSharingEnabled)) {
                    changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", Boolean.valueOf(this._isSocialSharingEnabled), publicationDescriptor.socialSharingEnabled, caller));
                    this._isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
                }
            }

            // A missing link key keeps the old href; the logo link is handled further down by
            // getLogoHrefFromDesc.
            if (publicationDescriptor.links != null) {
                Map<String, LinkDescriptor> links = publicationDescriptor.links;
                if (links.containsKey("getEntity")) {
                    String getEntityHref = publicationDescriptor.links.get("getEntity").href;
                    // The link's href must be non-null, since equals is called on it.
                    if (!getEntityHref.equals(this._getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", this._getEntityHref, getEntityHref, caller));
                        this._getEntityHref = getEntityHref;
                    }
                }

                if (links.containsKey("search")) {
                    String searchHref = publicationDescriptor.links.get("search").href;
                    if (!searchHref.equals(this._searchHref)) {
                        changes.add(new PropertyChange<Publication>(this, "searchHref", this._searchHref, searchHref, caller));
                        this._searchHref = searchHref;
                    }
                }
            }

            // Recomputed every time, so removing the search link or a search flag turns search off
            // even though _searchHref itself is kept.
            boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
            if (isSearchEnabled != this._isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", Boolean.valueOf(this._isSearchEnabled), Boolean.valueOf(isSearchEnabled), caller));
                this._isSearchEnabled = isSearchEnabled;
            }

            CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
            // Unlike the constructor, this also logs for shell descriptors.
            if (cd == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }

            // Replaces the element only when the descriptor names a collection and there is no
            // current element or its content has a different entity id; for example, current id
            // "a" and descriptor id "b" gives a new element, while matching ids keep the old one.
            if (cd != null && (this.getTopLevelContent() == null || !cd.entityId.equals(this.getTopLevelContent().getContentElement().getEntityId()))) {
                // Captured before the swap so the change carries both the old and the new element.
                CollectionElement oldTopLevel = getTopLevelContent();
                Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
                this._topLevelContent = (_entityFactory.createCollectionElement(null, collection, 0, 0, null, null));

                try {
                    collection.persist();
                    _topLevelContent.persist();
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }

                // Recorded even if persisting failed, because the in-memory element has already
                // been swapped.
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, this._topLevelContent, caller));
            }

            // A missing logo link yields null, which keeps the current logo instead of clearing
            // it.
            String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor)desc);
            if (newLogoHref != null && !newLogoHref.equals(this._logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", this._logoHref, newLogoHref, caller));
                this._logoHref = newLogoHref;
            }

            // Any change, including one from the base merge, marks the entity as not persisted.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        }
        finally {
            this._writeLock.unlock();
        }


        return changes;
    }

    /**
     * You can only search from a publication browse page if there is
     * a search url in the links, and the publication state allows it
     * @param desc
     */
    private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc) {
        String searchHref = getSeachHrefFromDesc(desc);

        boolean isSearchAllowed;
        // Preflight builds need searchPreflightEnabled and other builds need
        // searchProductionEnabled; both also need searchEnabled and a search link. Example:
        // searchEnabled and searchProductionEnabled both true but no search link gives false.
        if (MainApplication.isPreflight()) {
            isSearchAllowed = PrimitiveUtils.safeAssign(desc.searchEnabled)
                    && PrimitiveUtils.safeAssign(desc.searchPreflightEnabled)
                    && searchHref != null;
        }
        else {
            isSearchAllowed = PrimitiveUtils.safeAssign(desc.searchEnabled)
                    && PrimitiveUtils.safeAssign(desc.searchProductionEnabled)
                    && searchHref != null;
        }

        return isSearchAllowed;
    }

    private String getSeachHrefFromDesc(PublicationDescriptor desc) {
        // Returns null when there are no links or no "search" key.
        return (desc.links != null && desc.links.containsKey("search")) ? desc.links.get("search").href : null;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser; parse failures surface as
        // EntityDeliveryServiceParserException.
        return this._entityParser.parsePublication(json);
    }


    public String getGetEntityHref() {
        // Each getter reads under the read lock so it never sees a field while updateWith holds
        // the write lock.
        this._readLock.lock();
        try {
            return this._getEntityHref;
        }
        finally {
            this._readLock.unlock();
        }
    }


    public boolean isSearchEnabled() {
        this._readLock.lock();
        try {
            return this._isSearchEnabled;
        }
        finally {
            this._readLock.unlock();
        }
    }


    public boolean isSocialSharingEnabled() {
        this._readLock.lock();
        try {
            return this._isSocialSharingEnabled;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Only the first caller replaces the id-only foreign object with the full row, under a monitor
     * on the flag; other callers wait for it. A failed query is logged and the flag stays set.
     */
    public CollectionElement getTopLevelContent() {
        // Once the flag is set, no monitor is taken.
        if (!this._hasLoadedTopLevelContent.get()) {
            synchronized (this._hasLoadedTopLevelContent) {
                if (!this._hasLoadedTopLevelContent.get()) {
                    // A null foreign reference means no element was stored, so nothing is queried.
                    if (this._topLevelContent != null) {
                        try {
                            // queryForId returns null when no row has this id, and that null is
                            // then returned.
                            this._topLevelContent = CollectionElement.getDao().queryForId(this._topLevelContent.getId());
                        }
                        catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
                        }
                    }
                    this._hasLoadedTopLevelContent.set(true);
                }
            }
        }
        // The load happens outside the read lock; only the final read is guarded.
        this._readLock.lock();
        try {
            return this._topLevelContent;
        }
        finally {
            this._readLock.unlock();
        }
    }



    public String getLogoHref() {
        this._readLock.lock();
        try {
            return this._logoHref;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public String getSearchHref() {
        this._readLock.lock();
        try {
            return this._searchHref;
        }
        finally {
            this._readLock.unlock();
        }
    }


    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        // Lets the Entity base work through the shared Publication DAO.
        return Publication.getDao();
    }


    @Override
    protected Object getDatabaseLock() {
        return Publication.DATABASE_LOCK;
    }

    /**
     * Returns true if the base entity is similar, or if all fields merge-able
     * from the descriptor match those of this publication
     * @param desc
     * @return
     */
    @Override
    public boolean isSimilar(EntityDescriptor desc) {
        if  (!super.isSimilar(desc)) {
            // The cast throws ClassCastException for any other descriptor type.
            PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
            CollectionDescriptor tlcDesc = getTopLevelContentDescriptor(pubDesc);
            // Top-level content is compared by the selfHref of the descriptor kept from
            // construction, so a publication loaded from the database matches only when the new
            // descriptor has no top-level content either.
            return Objects.equal(this.getLogoHref(), getLogoHrefFromDesc(pubDesc)) &&
                    Objects.equal((_topLevelContentDescriptor == null) ? null : _topLevelContentDescriptor.selfHref, (tlcDesc == null) ? null : tlcDesc.selfHref) &&
                    Objects.equal(this.isSearchEnabled(), getIsSearchEnabledFromDesc(pubDesc)) &&
                    Objects.equal(this.getSearchHref(), getSeachHrefFromDesc(pubDesc));
        }
        return true;
    }


    /**
     * Preference order: generic browse-page link, tablet link (tablets only), phone link, then the
     * embedded topLevelContent map in the same order. Example: a tablet with only a phone
     * browse-page link gets the phone page. A null desc.links skips the link checks.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        if (desc.links != null && desc.links.containsKey("topLevelContentBrowsePage")) {
            // use the generic top level browse page.
            return linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"));
        }
        else if (MainApplication.isTablet() && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage")) {
            // use the tablet top level browse page.
            return linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"));
        }
        else if (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage")) {
            // use the phone top level browse page.
            return linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"));
        }
        else if (desc.topLevelContent.containsKey("topLevelContent")) {
            // The embedded map is read without a null check, so desc.topLevelContent must be
            // non-null when no browse-page link matches.
            return desc.topLevelContent.get("topLevelContent");
        }
        else if (MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent")) {
            return desc.topLevelContent.get("topLevelTabletContent");
        }
        else if (desc.topLevelContent.containsKey("topLevelPhoneContent")) {
            return desc.topLevelContent.get("topLevelPhoneContent");
        }

        return null;
    }

    /**
     * Builds a shell CollectionDescriptor from a link: the link's href becomes selfHref and the
     * target of both the self and latestVersion links, and entityId and entityName come from the
     * link's extra data.
     */
    private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();

        cDesc.selfHref = tlcLink.href;
        // These casts need the extra values to be strings when present; a missing key gives null.
        cDesc.entityId = (String)tlcLink.otherData.get("entityId");
        cDesc.name = (String)tlcLink.otherData.get("entityName");

        Map<String,LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self", linkDesc);
        // The same LinkDescriptor object is stored under both keys.
        links.put("latestVersion", linkDesc);


        cDesc.links = links;

        // Marked as a shell because only the link data is known.
        cDesc.isShell = true;

        return cDesc;
    }


    /**
     * Returns the logo link's href, or null when there are no links or no "logo" key.
     */
    private String getLogoHrefFromDesc(PublicationDescriptor desc) {
        String logoHref = null;
        if (desc.links != null && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            logoHref = logoLink.href;
        }
        return logoHref;
    }
}
