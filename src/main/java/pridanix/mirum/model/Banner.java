/*
 * Stores a banner card's tap action and web-link URL next to the fields it inherits as a content
 * element, in an ORMLite table. After construction each instance puts itself in the shared model
 * object cache under its id. An update first runs the superclass update with its signal held back,
 * then compares the banner's own two fields, collects one change per differing value and marks the
 * row unpersisted. The combined change list is dispatched once, after the write lock is released.
 * Getters read under the read lock.
 */
package pridanix.mirum.model;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.BannerDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A banner card: an image that may open a web link when tapped.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

    /**
     * One lock object shared by every banner and handed out through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and reused afterwards; _persistenceManager must already be
     * injected by then.
     */
    static Dao<Banner, String> _dao = null;

    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Banner.class, "Banner");
        }
        return _dao;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    public enum TapAction {
        NONE, WEB_LINK;

        /**
         * "webLink" (any case) gives WEB_LINK; anything else, null included, gives NONE.
         */
        public static TapAction parse(String value) {
            return "webLink".equalsIgnoreCase(value) ? WEB_LINK : NONE;
        }
    }

    /**
     * Kept as the raw descriptor string and converted by TapAction.parse on every read, so a
     * stored value other than "webLink" (any case) reads as NONE.
     */
    @DatabaseField(columnName = "tapAction")
    private String _tapAction;
    @DatabaseField(columnName = "webLinkUrl")
    private String _webLinkUrl;

    Banner() {
        super();
    }

    public Banner(BannerDescriptor desc) {
        super(desc);
        _tapAction = desc.tapAction;
        _webLinkUrl = getWebLinkFromDesc(desc);
    }

    /**
     * The "webLink" link, else the descriptor's url.
     */
    private static String getWebLinkFromDesc(BannerDescriptor desc) {
        // A missing links map, a missing "webLink" entry or a null href all fall back to desc.url,
        // which may itself be null.
        LinkDescriptor link = desc.links != null ? desc.links.get("webLink") : null;
        return link != null && link.href != null ? link.href : desc.url;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "Banner";
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parseBanner(inputStream);
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        if (!(descriptor instanceof BannerDescriptor)) {
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        }
        BannerDescriptor desc = (BannerDescriptor) descriptor;
        _writeLock.lock();
        List<PropertyChange<Banner>> changes = null;
        try {
            // The superclass signal is suppressed so that its changes and the banner's own go out
            // together in the single dispatch in the finally block.
            changes = super.updateWith(key, caller, descriptor, true);
            // A null in the descriptor means "not sent", so it never clears a stored tap action.
            if (desc.tapAction != null && !desc.tapAction.equals(_tapAction)) {
                changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, desc.tapAction, caller));
                _tapAction = desc.tapAction;
            }
            // Uses the same fallback as the constructor; a null result keeps the stored URL.
            String webLinkUrl = getWebLinkFromDesc(desc);
            if (webLinkUrl != null && !webLinkUrl.equals(_webLinkUrl)) {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, webLinkUrl, caller));
                _webLinkUrl = webLinkUrl;
            }
            // Any change, from the superclass or from this method, flags the row for the next
            // persist.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Dispatched after unlocking, so handlers that read this banner do not run while the
            // write lock is held; changes is still null only when the superclass update threw.
            if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    public TapAction getTapAction() {
        _readLock.lock();
        try {
            return TapAction.parse(_tapAction);
        } finally {
            _readLock.unlock();
        }
    }

    public String getWebLinkUrl() {
        _readLock.lock();
        try {
            return _webLinkUrl;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A banner can be shown once it is no longer a shell and has an image.
     */
    public boolean isFunctional() {
        return !isShell() && getDynamicThumbnailHref() != null;
    }
}
