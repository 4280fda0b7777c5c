/*
 * Cordova plugin that answers calls from a content web view with JSON about content entities,
 * their images, paged children, entitlements and the view's position. execute dispatches on the
 * action string. getInfo and getContentLocation reply directly from the web-view context; every
 * other known action runs on the background executor and replies later through the
 * CallbackContext, with either JSON or an integer error code. Entities are read from the database
 * and, when needed, refreshed through a blocking update check on their unversioned reference. JSON
 * is built by entityToJSON and the recursive parse. The injected services are only set once
 * initialize has run, so execute depends on it.
 */
package pridanix.mirum.extensibility.context;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.HtmlAssetView;
import pridanix.mirum.content.overlays.web.WebOverlayView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.extensibility.CQMCordovaPlugin;
import pridanix.mirum.glide.DpsGlideUrl;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DynamicSizedImageHref;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.IChunkList;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.collection.CollectionLoadMoreElementsOperation;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.net.Uri;
import android.support.v4.util.CircularArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that provides information about content entities and the
 * context of the current web view.
 */
public class CQMContext extends CQMCordovaPlugin {
    /**
     * Action names the web side passes to execute; each one selects one branch there.
     */
    private static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    private static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    private static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    private static final String GET_ENTITY = "getEntity";
    private static final String GET_INFO = "getInfo";
    private static final String GET_CHILDREN = "getChildren";
    private static final String GET_NEXT_PAGE = "getNextPage";
    private static final String GET_CONTENT_LOCATION = "getContentLocation";
    private static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";

    // error codes that are passed to the error callback to indicate the cause of the problem.
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int NETWORK_ERROR = 20;
    /**
     * Sent only by getEntitlementInfo, when isQuotaExceeded refuses an entitlement refresh.
     */
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;

    /**
     * Limits entitlement refreshes to at most 25 starts within any 60,000 ms window, as enforced
     * by isQuotaExceeded.
     */
    private static final int QUOTA_COUNT = 25;
    private static final int QUOTA_MS = 60 * 1000;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntitlementService _entitlementService;

    /**
     * Start times of recent entitlement refreshes, with the newest at the front and the oldest at
     * the back. It is created on the first quota check and never holds more than QUOTA_COUNT
     * entries.
     */
    private CircularArray<Long> _timestampStorage = null;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Injection has to follow super.initialize, and every action that uses an injected service
        // depends on this call having run first.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (GET_INFO.equals(action)) {
            JSONObject info = new JSONObject();
            String type = null;
            // The class of the web view decides the reported type: HtmlAssetView gives article,
            // WebOverlayView gives overlay, and anything else gives card.
            if (_dpsWebViewContext.getDpsAbstractWebView() instanceof HtmlAssetView) {
                type = "article";
            } else if (_dpsWebViewContext.getDpsAbstractWebView() instanceof WebOverlayView){
                type = "overlay";
            } else {
                type = "card";
            }
            info.put("type", type);
            info.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            info.put("collection", entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()));
            // Neighbours come from the collection's current scroll position. For example, with
            // focusIndex 2 and five viewable elements, nextEntity is element 3 and previousEntity
            // is element 1.
            CollectionScrollPosition scrollPosition = (CollectionScrollPosition)_dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
            int focusIndex = scrollPosition.getFocusIndex();
            List<CollectionElement> elements = scrollPosition.getViewableElements();
            ContentElement<?> nextEntity = null;
            ContentElement<?> prevEntity = null;
            if (elements != null) {
                // The bounds checks leave nextEntity null at the last element and prevEntity null
                // at index 0; entityToJSON then returns null for them.
                if (elements.size() > focusIndex + 1) {
                    nextEntity = elements.get(focusIndex + 1).getContentElement();
                }
                if (focusIndex > 0) {
                    prevEntity = elements.get(focusIndex - 1).getContentElement();
                }
            }
            info.put("nextEntity", entityToJSON(nextEntity));
            info.put("previousEntity", entityToJSON(prevEntity));
            callbackContext.success(info);
            return true;
        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {
            // Arguments are width at index 0, height at 1 and entity ID at 2. The entity lookup
            // and the image download both block, so they run on the executor.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        final ContentElement<?> entity = getEntity(entityId);
                        // Error choice: with no entity found, ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR
                        // is sent. With an entity but no file, ENTITY_IMAGE_NETWORK_ERROR is sent
                        // while offline and ENTITY_IMAGE_NOT_FOUND_ERROR while online.
                        if (entity != null) {
                            File file = getImage(entity.getDynamicThumbnailHref(), entity, width, height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        // Missing or mistyped arguments end here with UNKNOWN_ERROR.
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_BACKGROUND_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        final ContentElement<?> entity = getEntity(entityId);
                        // Only collections have a background image, so an article found by the ID
                        // is rejected before any download and before the cast below.
                        if(entity != null && !(entity instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                            return;
                        }
                        if (entity != null) {
                            File file = getImage(((Collection)entity).getDynamicBackgroundHref(), entity, width, height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);
                        final ContentElement<?> entity = getEntity(entityId);
                        // Social sharing images are served for collections and articles only;
                        // other entity kinds get the type error.
                        if(entity != null && !(entity instanceof Collection) && !(entity instanceof Article)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                            return;
                        }
                        if (entity != null) {
                            File file = getImage(entity.getDynamicSocialSharingImageHref(), entity, width, height);
                            if (file != null) {
                                callbackContext.success(Uri.fromFile(file).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        // The type string is lower-cased before parsing, so callers may send any
                        // letter case. Argument 0 is the name and argument 2 the forceGet flag.
                        EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                        boolean forceGet = args.getBoolean(2);

                        // The type is checked before the name, so a wrong type paired with an
                        // empty name still yields WRONG_ENTITY_TYPE_ERROR.
                        if (entityType != EntityType.ARTICLE && entityType != EntityType.BANNER && entityType != EntityType.VIEW) {
                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                        } else if(Strings.isNullOrEmpty(entityName)) {
                            callbackContext.error(INVALID_ARGUMENT_ERROR);
                        } else {
                            // With forceGet set, getEntity checks the server for a newer version
                            // even when a usable local copy already exists.
                            ContentElement<?> entity = getEntity(entityType, entityName, forceGet);
                            if (entity != null) {
                                callbackContext.success(entityToJSON(entity));
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if (GET_CHILDREN.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                try {
                        final String parentId = args.getString(0);
                        final String parentVersion = args.getString(1);
                        final String parentVisibilityHash = args.getString(2);

                    // The filtered collection is found by an ID built from parent ID, version and
                    // visibility hash. It counts as current only when it is the same object that
                    // the unversioned reference of parentId holds, compared by identity; otherwise
                    // the caller's page is out of date. When both are null, the check passes and
                    // the not-found branch answers.
                    FilteredCollection fc = getFilteredCollection(parentId, parentVersion, parentVisibilityHash);
                    final UnversionedReference<FilteredCollection> unversionedRef =
                            _databaseUtils.getUnversionedReference(parentId);
                    if (unversionedRef.getCurrent() != fc) {
                        // out-of-date entity
                        callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                    } else if (fc != null) {
                        IChunkList chunkList = fc.getChunks();
                        if (chunkList != null) {
                            // The reply echoes the three parent arguments so that the caller can
                            // pass them straight to getNextPage.
                            JSONObject retVal = collectionChunksToJSON(chunkList);
                            retVal.put("parentId", parentId);
                            retVal.put("parentVersion", parentVersion);
                            retVal.put("parentVisibilityHash", parentVisibilityHash);
                            callbackContext.success(retVal);
                        } else {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    } else {
                        callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                    }
                } catch (JSONException e) {
                    callbackContext.error(UNKNOWN_ERROR);
                }
            }
        });
            return true;
        } else if (GET_NEXT_PAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String parentId = args.getString(0);
                        final String parentVersion = args.getString(1);
                        final String parentVisibilityHash = args.getString(2);

                        // Uses the same lookup and identity staleness check as getChildren, with
                        // the same three arguments.
                        FilteredCollection fc = getFilteredCollection(parentId, parentVersion, parentVisibilityHash);
                        final UnversionedReference<FilteredCollection> unversionedRef =
                                _databaseUtils.getUnversionedReference(parentId);
                        if (unversionedRef.getCurrent() != fc) {
                            // out-of-date entity
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else if (fc == null) {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        } else {
                            final IChunkList chunks = fc.getChunks();
                            if (chunks != null) {
                                ISignalingPagedChunk leadingChunk = chunks.getLeadingChunk();
                                if (leadingChunk != null) {
                                    // Only an incomplete leading chunk triggers a load of the next
                                    // page, and this thread blocks until that operation finishes;
                                    // a complete chunk is sent back unchanged.
                                    if (!leadingChunk.isComplete()) {
                                        CollectionLoadMoreElementsOperation op = fc.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                                        op.waitForCompletion();
                                    }
                                } else {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                                }
                                // The reply holds the leading chunk's elements after any load,
                                // plus whether a further page exists.
                                JSONObject obj = collectionChunksToJSON(chunks);
                                callbackContext.success(obj);
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            return true;
        } else if(GET_ENTITLEMENT_INFO.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Argument 0 is an array of [type, name] pairs. Only entries whose type is
                        // collection, in any case, and whose collection exists in the database are
                        // looked up; every other entry is left out of the reply.
                        Map<String, List<String>> entityNameToProductIdMap = new HashMap<>();
                        Set<String> productIdsToRefreshEntitlement = new LinkedHashSet<>();
                        Map<String, Boolean> entityNameToEntitlementInfoMap = null;
                        JSONArray entities = args.getJSONArray(0);

                        // parse names from JSON and find their productIds
                        for (int i = 0; i < entities.length(); i++) {
                            JSONArray currentEntity = entities.getJSONArray(i);
                            String entityType = currentEntity.getString(0);
                            String entityName = currentEntity.getString(1);
                            if (entityType.toLowerCase().equals("collection")) {
                                Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
                                if (collection != null) {
                                    entityNameToProductIdMap.put(entityName, collection.getProductIds());
                                }
                            }
                        }
                        // Online, cached entitlements are used first and the product IDs without
                        // one are collected. Only those IDs trigger a refresh, after which the
                        // cache is read again with a null set, so any collection still uncached is
                        // marked not entitled. Offline, the cache alone decides, with the same
                        // false default.
                        if(_networkUtils.isOnline()) {
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, productIdsToRefreshEntitlement);
                            // refresh entitlements for the collections that didn't have a valid cached entitlement
                            if(!productIdsToRefreshEntitlement.isEmpty()) {
                                // The quota is checked only when a refresh is actually needed, so
                                // answers served from the cache never count against it.
                                if(isQuotaExceeded()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }
                                // Copying into a list keeps the insertion order of the
                                // LinkedHashSet; an IOException from the refresh is reported as
                                // NETWORK_ERROR.
                                _entitlementService.refreshEntitlements(new ArrayList<>(productIdsToRefreshEntitlement));
                                // run through the loop again to get from the cache entitlement values that we downloaded in refreshEntitlements()
                                entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                            }
                        } else {
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                        }
                        callbackContext.success(entitlementInfoMapToJson(entityNameToEntitlementInfoMap));
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }
                }
            });
            return true;
        } else if (GET_CONTENT_LOCATION.equals(action)) {
            // The defaults of page 0 of 1 are what an article web view reports.
            JSONObject contentLocation = new JSONObject();
            int currentPageNumber = 0;
            int totalPageCount = 1;
            if (_dpsWebViewContext.getDpsAbstractWebView() instanceof WebOverlayView) {
                WebOverlayView webOverlayView = (WebOverlayView)_dpsWebViewContext.getDpsAbstractWebView();
                // For an overlay, the total is the number of tiles in its article and the page is
                // the lowest index among the overlay's own tiles. For example, an overlay on tiles
                // 4 and 2 of a six-tile article reports page 2 of 6.
                totalPageCount = webOverlayView.getArticle().getTiles().size();
                // the smallest tile index of the overlay is used as the current page number
                List<Tile> tiles = webOverlayView.getData().tiles;
                currentPageNumber = Integer.MAX_VALUE;
                for(Tile t : tiles) {
                    if(t.index < currentPageNumber) {
                        currentPageNumber = t.index;
                    }
                }
            } else if (!(_dpsWebViewContext.getDpsAbstractWebView() instanceof HtmlAssetView)) {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                return true;
            }
            contentLocation.put("pageNumber", currentPageNumber);
            contentLocation.put("totalPageCount", totalPageCount);
            callbackContext.success(contentLocation);
            return true;
        } else {
            // An unknown action returns false without using the callback.
            return false;
        }
    }

        /**
         * Maps each collection name to true or false using cached entitlements only. With a
         * non-null set, a name without a cached entitlement is left out of the result and all its
         * product IDs are added to the set for a refresh. With null, such a name is marked false.
         * For example, A with a cached grant gives A=true, while B without one is omitted and adds
         * B's IDs.
         */
        private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> entityNameToProductIdMap, Set<String> productIdsToRefreshEntitlement) {
            Map<String, Boolean> resultEntityToIsEntitledMap = new HashMap<>();

            for (Map.Entry<String, List<String>> entry : entityNameToProductIdMap.entrySet()) {
                String entityName = entry.getKey();
                List<String> productIdsThatBelongToACollection = entry.getValue();
                // if we already have a valid cached entitlement for any of the productIds, collection entityName is entitled
                Entitlement e = _entitlementService.getExistingEntitlement(productIdsThatBelongToACollection);
                // A non-null cached entitlement decides the result on its own, whether it grants
                // access or denies it.
                if (e != null && e.isEntitlement()) {
                    resultEntityToIsEntitledMap.put(entityName, true);
                } else if (e != null && !e.isEntitlement()) {
                    resultEntityToIsEntitledMap.put(entityName, false);
                }
                // else there is no cached entitlement for this collection
                else {
                    // while collecting the productIds to refresh, the productIds of all such collections
                    // are flattened into one set
                    if (productIdsToRefreshEntitlement != null) {
                        // we don't have the exact mapping of which collection the productIds came from
                        // when we loop over these later we'll just come back to same collections because
                        // their result won't be found in cache again so we'll mark them as non-entitled if needed
                        for (String productID : productIdsThatBelongToACollection) {
                            productIdsToRefreshEntitlement.add(productID);
                        }
                    } else {
                        // this collection is explicitly non-entitled because no current valid cached entitlement for productIDs contained in it were found
                        resultEntityToIsEntitledMap.put(entityName, false);
                    }
                }
            }
            return resultEntityToIsEntitledMap;
        }

    /**
     * The ID has the form FilteredCollection::::<versioned href of parentId and
     * parentVersion>::::<visibility hash>.
     */
    private FilteredCollection getFilteredCollection(String parentId, String parentVersion, String parentVisibilityHash) {
        String fcId = "FilteredCollection::::" + _entityFactory.generateVersionedHref(parentId, parentVersion) + "::::" + parentVisibilityHash;
        return _databaseUtils.getFilteredCollection(fcId);
    }

    /**
     * This method fetches an Entity from the database or from the server
     * @param entityType The type of the Entity to fetch
     * @param entityName The unique name of the Entity to fetch
     * @param forceGet If true, the latest version of the Entity is requested from the server.
     * @return The fetched Entity or null if it could not be fetched.
     */
    private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean forceGet) {
        try {
            // The ID is built from type and name, and it keys the unversioned reference used for
            // update checks below.
            String entityId = _entityFactory.generateEntityId(entityType, entityName);
            if (entityType == EntityType.ARTICLE) {
                // When no stored article has this name, one is obtained from the entity factory
                // instead.
                Article entity = _databaseUtils.getLatestArticleByName(entityName);
                if (entity == null) {
                    entity = _entityFactory.getOrCreateArticle(entityName);
                }
                // A shell article, or any article when forceGet is set, is checked for an update.
                // This thread blocks until the check ends, then takes the latest version and
                // updates the reference.
                if (entity.isShell() || forceGet) {
                    UnversionedReference<Article> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, entity);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    entity = unversionedReference.getLatest();
                    unversionedReference.update(false);
                }
                // An article that is still a shell after the check is not returned, and the method
                // falls through to null.
                if (!entity.isShell()) {
                    return entity;
                }
            } else if (entityType == EntityType.VIEW) {
                // if no Collection with this name is stored yet, a FilteredCollection is created for it
                UnversionedReference<FilteredCollection> unversionedReference;
                // For an existing collection, its reference is fetched without supplying an entity
                // (null). For an unknown name, a filtered collection is created first and used to
                // seed the reference.
                Collection coll = _databaseUtils.getLatestCollectionByName(entityName);
                if (coll == null) {
                    FilteredCollection entity = _entityFactory.getOrCreateFilteredCollection(entityName);
                    unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, entity);
                } else {
                    unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
                    if (unversionedReference == null) {
                        // Should not happen as we have a Collection already in the database
                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
                        return null;
                    }
                }
                // Follows the same rule as articles: check for an update when forced or when the
                // latest version is a shell, and return only a non-shell result.
                if (forceGet || unversionedReference.getLatest().isShell()) {
                    unversionedReference.checkForUpdate().waitForCompletion();
                    unversionedReference.update(false);
                }
                if (!unversionedReference.getLatest().isShell()) {
                    return unversionedReference.getLatest();
                }
            } else if (entityType == EntityType.BANNER) {
                Banner banner = _databaseUtils.getLatestBannerByName(entityName);
                if (banner == null) {
                    banner = _entityFactory.getOrCreateBanner(entityName);
                }
                // Banners use isFunctional instead of isShell. A functional banner is returned at
                // once unless forceGet is set; otherwise one blocking update check is made, and
                // the result is returned only if it is functional.
                if (banner.isFunctional() && !forceGet) {
                    return banner;
                } else {
                    UnversionedReference<Banner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, banner);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    banner = unversionedReference.getLatest();
                    unversionedReference.update(false);
                    if (banner.isFunctional()) {
                        return banner;
                    }
                }
            } else {
                // Entity types other than article, view and banner are only logged, and the method
                // returns null.
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
            }
        } catch (InterruptedException e1) {
            // An interrupted wait or a failed update operation is logged and turns into null,
            // which callers report as not found.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e1);
        } catch (OperationException e1) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e1);
        }
        return null;
    }

    /**
     * This method looks up an Entity by its ID, first as an Article and then as a Collection.
     * @param entityId The unique ID of the Entity to fetch
     * @return The fetched Entity or null if it could not be fetched.
     */
    private ContentElement<?> getEntity(String entityId) {
        try {
            // Both queries sort by published descending and take the first match, so the most
            // recently published row with this ID wins.
            Article article = Article.getDao().queryBuilder().orderBy("published",false).where().eq("entityId", entityId).queryForFirst();
            if (article != null) {
                return article;
            } else {
                Collection collection = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
                if (collection != null) {
                    // A collection found by ID is resolved again by its name as a view, which may
                    // run a blocking update check.
                    return getEntity(EntityType.VIEW, collection.getName(), false);
                }
            }
        } catch (SQLException e) {
            // Database errors are logged and turn into a null result.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
        }
        return null;
    }

    /**
     * Returns null when the entity has no such image or the download fails; callers then choose
     * between the network and not-found errors. future.get() blocks, so this method is only called
     * from executor tasks.
     */
    private File getImage(DynamicSizedImageHref image, ContentElement<?> entity, int width, int height) {
        if(image == null) {
            return null;
        }
        File imageFile = null;
        try {
            // Two delivery URLs are built against the entity's own href: one for the requested
            // size scaled by the device's image size percent, and one for the default href. Both
            // go to DpsGlideUrl.
            String downSampledUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), image.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
            String originalUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), image.getDefaultHref());
            FutureTarget<File> future = Glide.with(MainApplication.getAppContext())
                    .load(new DpsGlideUrl(entity, downSampledUrl, originalUrl))
                    .downloadOnly(width, height);
            // Glide's downloadOnly returns a future, and get waits for the downloaded file before
            // returning it.
            imageFile = future.get();
        } catch (ExecutionException | InterruptedException | IOException e) {
            // Swallow exceptions
        }
        return imageFile;
    }

    /**
     * Transform a {@link ContentElement} to a JSON representation which can be passed to the Cordova interface.
     *
     * @param entity Entity to transform
     * @return JSONObject with relevant information
     * @throws JSONException
     */
    private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException {
        // Null in gives null out, so getInfo can pass missing neighbours through unchanged.
        if (entity == null) {
            return null;
        }
        JSONObject entityJson = new JSONObject();
        // Only id is always set; type and metadata are added for articles, collections and
        // banners, and any other entity kind gets just the id.
        entityJson.put("id", entity.getEntityId());
        if (entity instanceof Article) {
            entityJson.put("type", "article");
            entityJson.put("metadata", getArticleMetadata((Article)entity));
            // rootPath is the file URI of the article's root directory.
            entityJson.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());
        } else if (entity instanceof Collection) {
            entityJson.put("type", "collection");
            entityJson.put("metadata", getCollectionMetadata((Collection)entity));
        } else if (entity instanceof Banner) {
            entityJson.put("type", "banner");
            entityJson.put("metadata", getBannerMetadata((Banner)entity));
        }
        return entityJson;
    }

    /**
     * Transform {@link IChunkList} to a JSON representation which can be passed to the Cordova interface.
     *
     * @param collectionChunks ChunkList to transform which holds the child entities for a {@link Collection}.
     * @return JSONObject with relevant information
     * @throws JSONException
     */
    private JSONObject collectionChunksToJSON(IChunkList collectionChunks) throws JSONException {
        if (collectionChunks == null) {
            return null;
        }
        JSONObject chunks = new JSONObject();
        // Only the leading chunk is serialised, which assumes the list has one; hasNextPage is
        // true when that chunk has a next page. The elements go through parse, which turns each
        // CollectionElement into entity JSON.
        chunks.put("hasNextPage", collectionChunks.getLeadingChunk().getNextPage() != null);
        LinkedList<CollectionElement> elements =  collectionChunks.getLeadingChunk().getElements();
        chunks.put("entities", parse(elements));
        return chunks;
    }

    /**
     * Get the metadata of a {@link Collection}
     *
     * @param collection Collection to read the metadata from
     * @return JSONObject with the metadata properties
     * @throws JSONException
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        if (collection == null) {
            return null;
        }
        JSONObject metadata = new JSONObject();
        addContentElementMetadata(metadata, collection);
        // allowDownload is taken from isPinnable, and lateralNavigation from
        // isHorizontalNavigationEnabled.
        metadata.put("isIssue", collection.isIssue());
        metadata.put("allowDownload", collection.isPinnable());
        metadata.put("openTo", parse(collection.getOpenTo()));
        metadata.put("readingPosition", parse(collection.getReadingPosition()));
        metadata.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
        metadata.put("productIds", parse(collection.getProductIds()));
        // Only filtered collections carry a visibility hash, which is the value getChildren and
        // getNextPage expect as their third argument.
        if (collection instanceof FilteredCollection) {
            metadata.put("visibilityHash",((FilteredCollection) collection).getFilteredCollectionData().getVisibilityHash());
        }
        return metadata;
    }

    /**
     * Get the metadata of an {@link Article}
     *
     * @param article Article to read the metadata from
     * @return JSONObject with the metadata properties
     * @throws JSONException
     */
    private JSONObject getArticleMetadata(Article article) throws JSONException {
        if (article == null) {
            return null;
        }
        JSONObject metadata = new JSONObject();
        // Common fields come first, then the article-only ones; nullable values go through parse,
        // so a missing value shows up as JSON null instead of dropping the key.
        addContentElementMetadata(metadata, article);
        metadata.put("author", parse(article.getAuthor()));
        metadata.put("authorUrl", parse(article.getAuthorUrl()));
        metadata.put("articleText", parse(article.getArticleText()));
        metadata.put("accessState", parse(article.getAccessState()));
        metadata.put("hideFromBrowsePage", article.hideFromBrowsePage());
        metadata.put("isAd", article.isAd());
        metadata.put("adType", parse(article.getAdType()));
        metadata.put("adCategory", parse(article.getAdCategory()));
        metadata.put("advertiser", parse(article.getAdvertiser()));
        return metadata;
    }

    /**
     * Get the metadata of a {@link Banner}
     *
     * @param banner Banner to read the metadata from
     * @return JSONObject with the metadata properties
     * @throws JSONException
     */
    private JSONObject getBannerMetadata(Banner banner) throws JSONException {
        if (banner == null) {
            return null;
        }
        JSONObject metadata = new JSONObject();
        // Banners add only tapAction on top of the common fields.
        addContentElementMetadata(metadata, banner);
        metadata.put("tapAction", parse(banner.getTapAction()));
        return metadata;
    }

    /**
     * Add metadata available on all content entities.
     *
     * @param metadata Target JSON object metadata will be added to.
     * @param entity ContentEntity to read properties from.
     *
     * @throws JSONException
     */
    private void addContentElementMetadata(JSONObject metadata, ContentElement<?> entity) throws JSONException {
        // Every value goes through parse, so a null property stays in the JSON as null, enums
        // become their names, and lists become arrays.
        metadata.put("department", parse(entity.getDepartment()));
        metadata.put("importance", parse(entity.getImportance()));
        metadata.put("keywords", parse(entity.getKeywords()));
        metadata.put("title", parse(entity.getTitle()));
        metadata.put("shortTitle", parse(entity.getShortTitle()));
        metadata.put("shortAbstract", parse(entity.getShortAbstract()));
        // Date fields use dateToJson, which shares parse's null handling.
        metadata.put("availabilityDate", dateToJson(entity.getAvailabilityDate()));
        metadata.put("socialShareUrl", parse(entity.getSocialSharingUrl()));
        metadata.put("category", parse(entity.getCategory()));
        metadata.put("abstract", parse(entity.getAbstract()));
        metadata.put("published", dateToJson(entity.getPublished()));
        metadata.put("modified", dateToJson(entity.getModified()));
        metadata.put("created", dateToJson(entity.getCreated()));
        metadata.put("version", parse(entity.getVersion()));
        metadata.put("entityName", parse(entity.getName()));
        metadata.put("url", parse(entity.getUrl()));
    }

    /**
     * Parse a date to JSON object.
     *
     * @param date Date value to parse.
     * @return Parsed date.
     * @throws JSONException
     */
    private Object dateToJson(Date date) throws JSONException {
        // Delegates to parse, so a null date becomes JSON null and any other Date is stored as the
        // object itself.
        return parse(date);
    }

    /**
     * Convert an entitlement info map into a JsonArray
     *
     * @param entityNameToEntitlementInfoMap
     * @return
     * @throws JSONException
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entityNameToEntitlementInfoMap) throws JSONException {
        // Order follows the HashMap's iteration, not the order of the request; each entry becomes
        // an object holding entityName and isEntitled.
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Boolean> entry : entityNameToEntitlementInfoMap.entrySet()) {
            JSONObject entitlementObject = new JSONObject();
            entitlementObject.put("entityName", entry.getKey());
            entitlementObject.put("isEntitled", entry.getValue().booleanValue());
            result.put(entitlementObject);
        }
        return result;
    }

    /**
     * Parse value for JSON usage
     *
     * @param value Object to check
     * @return Result of parsing
     * @throws JSONException
     */
    private Object parse(Object value) throws JSONException {
        Object result;
        // Conversion is recursive: lists are converted item by item, so nested lists and lists of
        // CollectionElements become nested arrays of entity JSON.
        if (value == null) {
            result = JSONObject.NULL;
        } else if (value instanceof Enum<?>) {
            result = value.toString();
        } else if (value instanceof List<?>) {
            JSONArray objectJSONArray = new JSONArray();
            Iterator<?> valueIterator = ((List<?>) value).iterator();
            while (valueIterator.hasNext()) {
                Object listItem = valueIterator.next();
                objectJSONArray.put(parse(listItem));
            }
            result = objectJSONArray;
        }
        else if (value instanceof CollectionElement) {
            // Each element is replaced by the JSON of the content element it points to.
            result = entityToJSON(((CollectionElement) value).getContentElement());
        }
        else {
            // other values are passed through unchanged
            result = value;
        }
        return result;
    }

    // this function is used for measuring how many times in last minute a function has been able to start executing
    // if the QUOTA_COUNT is reached the function returns true and user should not execute the function right now
    // if QUOTA has not been reached it returns false
    private boolean isQuotaExceeded() {
        // For example, with 25 stored start times whose oldest is 30 s old, the call returns true
        // and stores nothing. If the oldest is 61 s old instead, it is dropped, the current time
        // is added and false is returned.
        Date date = new Date();
        long currentDate = date.getTime();

        if (_timestampStorage == null) {
            // QUOTA_COUNT should be at least 1 in order for this to work
            // if not we would need special handling in the following if else blocks
            _timestampStorage = new CircularArray<>();
        } // QUOTA_COUNT is reached, now if QUOTA_MS has passed we will allow the function to execute but we need to remove the oldest
          // timestamp stored in _timestampStorage
        else if (_timestampStorage.size() >= QUOTA_COUNT) {
            // getLast is the oldest entry, because new times are inserted with addFirst.
            long timeStampMs = _timestampStorage.getLast();
            if ((currentDate - timeStampMs) < QUOTA_MS) {
                // A refused call stores no timestamp, so refusals never push back the time the
                // next call is allowed.
                return true;
            }
            // popLast() removes the oldest timestamp so the new one can take its place
            _timestampStorage.popLast();
        }
        // Each permitted call records its start time, so the stored count grows to QUOTA_COUNT and
        // then stays there.
        _timestampStorage.addFirst(currentDate);
        return false;
    }
}
