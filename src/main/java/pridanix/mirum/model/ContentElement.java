/*
 * Model type for a piece of delivered content, stored through ORMLite columns and filled from
 * ContentDescriptor values. The static queryById finds an item by id and type name, first in the
 * injected ModelObjectCache and then through the matching subclass DAO. The descriptor constructor
 * and updateWith copy descriptor fields in; updateWith records each change as a PropertyChange
 * under the write lock and dispatches the list after releasing it. Getters read under the read
 * lock, entitlement checks go through the injected EntitlementService using the stored product
 * ids, and three operation methods each reuse a running operation or start a new one under their
 * own monitor.
 */
package pridanix.mirum.model;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.vo.ContentDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.PurchaseOperation;
import pridanix.mirum.operation.RefreshEntitlementsOperation;
import pridanix.mirum.operation.RefreshOffersOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ContentElement<T extends ContentElement> extends Entity<T> {
	/**
	 * Filled per instance by the inject adapter's injectMembers. isEntitled and hasEntitlement
	 * dereference it, so they need an injected instance.
	 */
	@Inject
	EntitlementService _entitlementService;
	//region DB Fields
	@DatabaseField(columnName = "title")
	private String _title;
	@DatabaseField(columnName = "shortTitle")
	private String _shortTitle;
	@DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
	private String _abstract;
	@DatabaseField(columnName = "shortAbstract")
	private String _shortAbstract;
	@DatabaseField(columnName = "category")
	private String _category;
	@DatabaseField(columnName = "author")
	private String _author;
	@DatabaseField(columnName = "advertiser")
	private String _advertiser;
	@DatabaseField(columnName = "isAd")
	private boolean _isAd;
	@DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _thumbnailHref;
	@DatabaseField(columnName = "socialSharingUrl")
	private String _socialSharingUrl;
	@DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _socialSharingImageHref;
	/**
	 * Stored as one comma-joined string, so [a, b] becomes "a,b"; getProductIds splits it back
	 * into a list.
	 */
	@DatabaseField(columnName = "productIds")
	private String _productIds;
	@DatabaseField(columnName = "isUpgradePending")
	private boolean _isUpgradePending;
	@DatabaseField(columnName = "importance")
	private String _importance;
	@DatabaseField(columnName = "availabilityDate")
	private Date _availabilityDate;
	@DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _keywords;
	@DatabaseField(columnName = "url")
	private String _url;

	//endregion

	private final Object _refreshEntitlementsLock;
	/**
	 * Together with the refresh-entitlements and purchase monitors, these give
	 * refreshEntitlements, refreshOffers and purchase separate locks. Each method serializes its
	 * own check-then-start step without blocking the other two.
	 */
	private final Object _refreshOffersLock;
	private final Object _purchaseLock;
	@DatabaseField(columnName = "department")
	private String _department;
	@DatabaseField(columnName = "authorUrl")
	private String _authorUrl;

	/**
	 * Resolves an item by id and type name. A cache hit wins; otherwise the type name picks the
	 * DAO to read, and each read is held under that subclass's DATABASE_LOCK. An unknown type
	 * name, or a miss in both places, gives null.
	 */
	public static ContentElement<?> queryById(String id, String dtoType) throws SQLException {
		ContentElement<?> result = null;
		// Try the Cache first
		ContentElement<?> cachedResult = queryByIdFromCache(id, dtoType);
		if (cachedResult != null) {
			result = cachedResult;
		} else {
			// Try the Database
			switch (dtoType) {
				case "Article":
					synchronized (Article.DATABASE_LOCK) {
						result = Article.getDao().queryForId(id);
					}
					break;
				case "Collection":
					synchronized (Collection.DATABASE_LOCK) {
						result = Collection.getDao().queryForId(id);
					}
					break;
				case "FilteredCollection":
					// A filtered collection has no row of its own. Its id yields the parent
					// collection id, the parent is loaded, and the filtered view is taken from it,
					// so a missing parent gives null.
					String collectionId = Collection.getCollectionIdFromFilteredCollectionId(id);
					Collection collection = (Collection) queryForId(collectionId, "Collection");
					if (collection != null) {
						result = collection.getOrCreateFilteredCollection(id);
					}
					break;
				case "Banner":
					synchronized (Banner.DATABASE_LOCK) {
						result = Banner.getDao().queryForId(id);
					}
					break;
				default:
			}
		}
		return result;
	}

	///Constructor
	ContentElement() {
		// Used by the inject adapter's get. The listed properties start empty, and the final
		// operation monitors must be created here because every constructor has to assign them.
		super();
		_title = null;
		_shortTitle = null;
		_abstract = null;
		_shortAbstract = null;
		_category = null;
		_author = null;
		_advertiser = null;
		_isAd = false;
		_thumbnailHref = null;
		_socialSharingUrl = null;
		_socialSharingImageHref = null;
		_productIds = null;
		_isUpgradePending = false;
		_importance = null;
		_availabilityDate = null;
		_keywords = null;
		_url = null;
		_refreshEntitlementsLock = new Object();
		_refreshOffersLock = new Object();
		_purchaseLock = new Object();
	}

	/**
	 * Builds the object from a descriptor. After the same reset as the no-argument constructor, it
	 * copies each descriptor value and joins the product id list into the comma string. It also
	 * wraps the thumbnail and socialSharing links, when present, as DynamicSizedImageHref values.
	 */
	protected ContentElement(ContentDescriptor desc) {
		super(desc);
		_title = null;
		_shortTitle = null;
		_abstract = null;
		_shortAbstract = null;
		_category = null;
		_author = null;
		_advertiser = null;
		_isAd = false;
		_thumbnailHref = null;
		_socialSharingUrl = null;
		_socialSharingImageHref = null;
		_productIds = null;
		_isUpgradePending = false;
		_importance = null;
		_availabilityDate = null;
		_keywords = null;
		_url = null;
		_refreshEntitlementsLock = new Object();
		_refreshOffersLock = new Object();
		_purchaseLock = new Object();

		_title = desc.title;
		_shortTitle = desc.shortTitle;
		_abstract = desc.longAbstract;
		_shortAbstract = desc.shortAbstract;
		_category = desc.category;
		_department = desc.department;
		_author = desc.author;
		_authorUrl = desc.authorUrl;
		// Goes through PrimitiveUtils.safeAssign because the descriptor holds isAd as an object,
		// as the null check in updateWith shows, while this field is a primitive boolean.
		_isAd = PrimitiveUtils.safeAssign(desc.isAd);
		_productIds = desc.productIds != null ? Joiner.on(',').join(desc.productIds) : null;
		_importance = desc.importance;
		_advertiser = desc.advertiser;
		_keywords = desc.keywords;
		_url = desc.url;
		_availabilityDate = desc.availabilityDate;
		_socialSharingUrl = desc.socialShareUrl;

		// A null link map leaves both image hrefs null; a map lacking one key leaves only that
		// href null.
		if (desc.links != null) {
			Map<String, LinkDescriptor> linkMap = desc.links;
			if (linkMap.containsKey("thumbnail")) {
				_thumbnailHref = new DynamicSizedImageHref(linkMap.get("thumbnail"));
			}
			if (linkMap.containsKey("socialSharing")) {
				_socialSharingImageHref = new DynamicSizedImageHref(linkMap.get("socialSharing"));
			}
		}
	}

	//region Implementation of super class
	@Override
	protected Object getDatabaseLock() {
		// This base type has no table of its own, so it logs an error and returns null. Concrete
		// types such as Article, Collection and Banner keep their own DATABASE_LOCK.
		DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
		return null;
	}

	@Override
	protected Dao<T, String> getInternalDao() throws SQLException {
		// Return null since this is an abstract db class
		return null;
	}

	/**
	 * This method is UNSUPPORTED in ContentElement and always returns null.
	 *
	 * @param inputStream The input stream source for the JSON data
	 */
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
		// Only ContentDescriptor carries these fields, so any other descriptor type, null
		// included, is rejected before the lock is taken.
		if (!(descriptor instanceof ContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
		}

		ContentDescriptor desc = (ContentDescriptor) descriptor;
		_writeLock.lock();
		List<PropertyChange<T>> changes = null;
		try {
			// The base update runs first with its signal suppressed, so its changes start this
			// list and the combined list is dispatched once in the finally block. The write lock
			// is held across both updates.
			changes = super.updateWith(modificationKey, caller, descriptor, true);
			// Now check the changed values, and update only if there is a change
			if (desc.title != null && !desc.title.equals(_title)) {
				changes.add(new PropertyChange(this, "title", _title, desc.title, null));
				_title = desc.title;
			}

			if (desc.shortTitle != null && !desc.shortTitle.equals(_shortTitle)) {
				changes.add(new PropertyChange(this, "shortTitle", _shortTitle, desc.shortTitle, null));
				_shortTitle = desc.shortTitle;
			}

			if (desc.longAbstract != null && !desc.longAbstract.equals(_abstract)) {
				changes.add(new PropertyChange(this, "abstract", _abstract, desc.longAbstract, null));
				_abstract = desc.longAbstract;
			}

			if (desc.shortAbstract != null && !desc.shortAbstract.equals(_shortAbstract)) {
				changes.add(new PropertyChange(this, "shortAbstract", _shortAbstract, desc.shortAbstract, null));
				_shortAbstract = desc.shortAbstract;
			}

			if (desc.category != null && !desc.category.equals(_category)) {
				changes.add(new PropertyChange(this, "category", _category, desc.category, null));
				_category = desc.category;
			}

			if (desc.department != null && !desc.department.equals(_department)) {
				changes.add(new PropertyChange(this, "department", _department, desc.department, null));
				_department = desc.department;
			}

			if (desc.author != null && !desc.author.equals(_author)) {
				changes.add(new PropertyChange(this, "author", _author, desc.author, null));
				_author = desc.author;
			}

			if(desc.authorUrl != null && !desc.authorUrl.equals(_authorUrl)){
				changes.add(new PropertyChange(this, "authorUrl", _authorUrl, desc.authorUrl, null));
				_authorUrl = desc.authorUrl;
			}

			if (desc.advertiser != null && !desc.advertiser.equals(_advertiser)) {
				changes.add(new PropertyChange(this, "advertiser", _advertiser, desc.advertiser, null));
				_advertiser = desc.advertiser;
			}

			// The null check must come first because comparing with _isAd unboxes desc.isAd.
			if (desc.isAd != null && _isAd != desc.isAd) {
				changes.add(new PropertyChange(this, "isAd", _isAd, desc.isAd, null));
				_isAd = desc.isAd;
			}

			// The new list is joined before comparing, so [a, b] against a stored "a,b" records
			// nothing while [b, a] records a change. The old value in the PropertyChange is the
			// split list from getProductIds, not the raw string.
			if (desc.productIds != null) {
				String newProductIds = Joiner.on(',').join(desc.productIds);
				if (!newProductIds.equals(_productIds)) {
					changes.add(new PropertyChange(this, "productIds", getProductIds(), desc.productIds, null));
					_productIds = newProductIds;
				}
			}

			if (desc.importance != null && !desc.importance.equals(_importance)) {
				changes.add(new PropertyChange(this, "importance", _importance, desc.importance, null));
				_importance = desc.importance;
			}

			if (desc.socialShareUrl != null && !desc.socialShareUrl.equals(_socialSharingUrl)) {
				changes.add(new PropertyChange(this, "socialSharingUrl", _socialSharingUrl, desc.socialShareUrl, null));
				_socialSharingUrl = desc.socialShareUrl;
			}

			// Only the thumbnail link is compared here: a new href is built and checked with
			// equals against the stored one.
			if (desc.links != null) {
				Map<String, LinkDescriptor> linkMap = desc.links;

				if (linkMap.containsKey("thumbnail")) {
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(linkMap.get("thumbnail"));
					if (!newValue.equals(_thumbnailHref)) {
						changes.add(new PropertyChange(this, "thumbnailHref", _thumbnailHref, newValue, null));
						_thumbnailHref = newValue;
					}
				}
			}

			// Any change, whether from the base update or from this method, clears the persisted
			// flag.
			if (changes.isEmpty() == false) {
				_persisted.set(false);
			}
		} finally {
			// The lock is released before dispatching, so listeners do not run while the write
			// lock is held. Nothing is dispatched when the list is empty or the caller asked for
			// suppression.
			_writeLock.unlock();
			// Dispatch the change signal and then return the explicit changes
			if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changes);
			}

		}

		return changes;
	}

	//endregion

	//region Convenience Methods for Properties
	public String getTitle() {
		// Each getter below reads its field under the read lock, so a read waits while updateWith
		// holds the write lock.
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortTitle() {
		_readLock.lock();
		try {
			return _shortTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAbstract() {
		_readLock.lock();
		try {
			return _abstract;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortAbstract() {
		_readLock.lock();
		try {
			return _shortAbstract;
		} finally {
			_readLock.unlock();
		}
	}

	public String getCategory() {
		_readLock.lock();
		try {
			return _category;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDepartment() {
		_readLock.lock();
		try {
			return _department;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthorUrl(){
		_readLock.lock();
		try{
			return _authorUrl;
		}finally {
			_readLock.unlock();
		}
	}

	public String getAdvertiser() {
		_readLock.lock();
		try {
			return _advertiser;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAd() {
		_readLock.lock();
		try {
			return _isAd;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSocialSharingUrl() {
		_readLock.lock();
		try {
			return _socialSharingUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
		_readLock.lock();
		try {
			return _socialSharingImageHref;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isUpgradePending() {
		_readLock.lock();
		try {
			return _isUpgradePending;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the keywords associated with this Entity.
	 *
	 * @return A list (as strings) of keywords associated with this entity.
	 */
	public List<String> getKeywords() {
		_readLock.lock();
		try {
			// Returns the stored list itself, so callers get the same object the entity holds.
			return _keywords;
		} finally {
			_readLock.unlock();
		}

	}

	public String getUrl() {
		_readLock.lock();
		try {
			return _url;
		} finally {
			_readLock.unlock();
		}
	}

	//In the db, product IDs are stored as a comma separated list.
	//This accessor translates from the comma separated String to a List<String>.
	public List<String> getProductIds() {
		_readLock.lock();
		try {
			// A null string gives a new empty list; otherwise "a,b" splits into [a, b]. Each call
			// returns a fresh list.
			if (_productIds != null) {
				return Lists.newArrayList(Splitter.on(',').split(_productIds));
			}
			return new ArrayList<String>();    //empty list
		} finally {
			_readLock.unlock();
		}

	}

	public String getImportance() {
		_readLock.lock();
		try {
			return _importance;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate() {
		_readLock.lock();
		try {
			return _availabilityDate;
		} finally {
			_readLock.unlock();
		}
	}

	//endregion

	public boolean isEntitled() {
		// Shorthand for isEntitled with useExpired false.
		return isEntitled(false);
	}

	public boolean isEntitled(boolean useExpired) {
		// Looks up an existing entitlement for the product id list, which is empty when none are
		// stored. A found record still has to report isEntitlement true.
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), useExpired);
		return entitlement != null && entitlement.isEntitlement();
	}

	public boolean hasEntitlement() {
		// Unlike isEntitled, any existing record counts here, whatever isEntitlement reports, and
		// the lookup uses the overload without useExpired.
		return _entitlementService.getExistingEntitlement(this.getProductIds()) != null;
	}

	//region Operations
	public RefreshEntitlementsOperation refreshEntitlements() {
		// Holding the monitor across the check and the start keeps two callers from both starting
		// a refresh. A running state-changing operation is reused only when it is a
		// RefreshEntitlementsOperation; otherwise a new one is created and started.
		synchronized (_refreshEntitlementsLock) {
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof RefreshEntitlementsOperation) {
				return (RefreshEntitlementsOperation) op;
			} else {
				op = _operationFactory.createRefreshEntitlementsOperation(this);
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					// A double start is only logged, and the operation is still returned to the
					// caller.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				return (RefreshEntitlementsOperation) op;
			}
		}
	}

	public RefreshOffersOperation refreshOffers() {
		synchronized (_refreshOffersLock) {
			// Unlike refreshEntitlements and purchase, this scans every current operation, not
			// just the state-changing one, and returns the first RefreshOffersOperation it finds.
			Map<String, Operation<?>> currentOperations = getCurrentOperations();
			for (Operation<?> op : currentOperations.values()) {
				if (op instanceof RefreshOffersOperation) {
					// This type of operation is already in progress, so return it here (stop now)
					return (RefreshOffersOperation) op;
				}
			}
			// If we fall through to this point, then we did not find a RefreshOffersOperation
			// so start a new one
			RefreshOffersOperation op = _operationFactory.createRefreshOffersOperation(this);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return op;
		}
	}

	public PurchaseOperation purchase(String productIdentifier, DpsActivity parentActivity) {
		synchronized (_purchaseLock) {
			// Same pattern as refreshEntitlements: an in-flight PurchaseOperation is returned as
			// is, without comparing its product identifier or activity with the new arguments.
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof PurchaseOperation) {
				return (PurchaseOperation) op;
			} else {
				op = _operationFactory.createPurchaseOperation(this, productIdentifier, parentActivity);
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				return (PurchaseOperation) op;
			}
		}
	}

	//endregion

	/*                                                        *\
		Statics
	\*                                                        */

	/**
	 * Returns a specific sub-class object from the memory cache
	 *
	 * @param id      the globalID of the object desired
	 * @param dtoType the specific subclass of ContentElement
	 * @return the cached object or null if it doesn't exist in the cache
	 */
	private static ContentElement<?> queryByIdFromCache(String id, String dtoType) throws SQLException {
		ContentElement<?> result = null;
		switch (dtoType) {
			case "Article":
				result = _modelObjectCache.get(Article.class, id);
				break;
			case "Collection":
				result = _modelObjectCache.get(Collection.class, id);
				break;
			case "FilteredCollection":
				// The filtered view is found through its parent collection in the cache. A parent
				// missing from the cache gives null here, and queryById then falls back to the
				// database.
				String collectionId = Collection.getCollectionIdFromFilteredCollectionId(id);
				Collection collection = _modelObjectCache.get(Collection.class, collectionId);
				if (collection != null) {
					result = collection.getOrCreateFilteredCollection(id);
				}
				break;
			case "Banner":
				result = _modelObjectCache.get(Banner.class, id);
				break;
			default:
		}
		return result;
	}

	/**
	 * Static, and set only by ContentElement$$StaticInjection. It stays null until that injection
	 * runs, so queryById must not be called before then.
	 */
	@Inject
	static ModelObjectCache _modelObjectCache;
}
