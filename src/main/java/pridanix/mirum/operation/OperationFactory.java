/*
 * Builds the background operations the app runs: sign-in and sign-out, manifest and article
 * download and parsing, refresh and update checks, purchases, purging, pinning and prefetching.
 * Every create method except the last runs the same sequence. It constructs the operation from
 * plain arguments, plus any collaborators this singleton holds in its injected fields. It then has
 * the application ObjectGraph inject the operation's own members, calls postConstruct, and
 * attaches an owner with setOwner. The factory's fields are filled by its injection adapter, so it
 * must come from the graph rather than a plain new; otherwise the first use of _applicationGraph
 * fails with a NullPointerException. Two list operations also receive the factory itself.
 */
package pridanix.mirum.operation;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader;
import pridanix.mirum.articlemodel.parser.ArticleXmlReader;
import pridanix.mirum.articlemodel.parser.FolioXmlReader;
import pridanix.mirum.articlemodel.parser.ManifestJsonReader;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.collectionview.controller.LoadAtTarget;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.article.ArticleDownloadAndParseOperation;
import pridanix.mirum.operation.article.ArticleDownloadAndParseOperationBucket;
import pridanix.mirum.operation.article.ArticleDownloadAndParseOperationList;
import pridanix.mirum.operation.article.ArticleSharedResourcesDownloadOperationList;
import pridanix.mirum.operation.article.ArticleUpdateAndDownloadOperationList;
import pridanix.mirum.operation.article.ArticleUpdateOperationList;
import pridanix.mirum.operation.article.ManifestJsonDownloadOperation;
import pridanix.mirum.operation.article.ManifestJsonParseOperation;
import pridanix.mirum.operation.article.ManifestXmlDownloadOperation;
import pridanix.mirum.operation.article.ManifestXmlParseOperation;
import pridanix.mirum.operation.article.RefreshProductIdsOperation;
import pridanix.mirum.operation.article.SetArticleSharedResourcesOperation;
import pridanix.mirum.operation.article.SharedResourceDownloadOperation;
import pridanix.mirum.operation.article.SharedResourceDownloadOperationList;
import pridanix.mirum.operation.article.SharedResourceJsonDownloadOperation;
import pridanix.mirum.operation.article.SharedResourceJsonParseOperation;
import pridanix.mirum.operation.article.SharedResourcesDownloadOperationBucket;
import pridanix.mirum.operation.collection.CollectionElementsDownloadOperationBucket;
import pridanix.mirum.operation.collection.CollectionLoadElementsOperation;
import pridanix.mirum.operation.collection.CollectionLoadMoreElementsOperation;
import pridanix.mirum.operation.pinning.ClearPinFlagsOperation;
import pridanix.mirum.operation.pinning.PinCollectionArticlesOperation;
import pridanix.mirum.operation.pinning.PinCollectionBrowsePageOperation;
import pridanix.mirum.operation.pinning.PinCollectionOperationList;
import pridanix.mirum.operation.pinning.PinCollectionPagedChunksOperation;
import pridanix.mirum.operation.pinning.SetPinInProgressOperation;
import pridanix.mirum.operation.pinning.SetPinnedOperation;
import pridanix.mirum.operation.pinning.SetPinnedWithErrorOperation;
import pridanix.mirum.operation.pinning.UnpinCollectionOperation;
import pridanix.mirum.operation.prefetch.PrefetchCardOperationList;
import pridanix.mirum.operation.purge.AbstractPurgeOperation;
import pridanix.mirum.operation.purge.ArticlePurgeOperation;
import pridanix.mirum.operation.purge.CollectionPurgeOperation;
import pridanix.mirum.operation.purge.SharedResourcePurgeOperation;
import pridanix.mirum.operation.purge.UpdateAccessedTimeOperation;
import pridanix.mirum.operation.refresh.CollectionRefreshOperation;
import pridanix.mirum.operation.refresh.EntityRefreshOperation;
import pridanix.mirum.operation.refresh.LayoutRefreshOperation;
import pridanix.mirum.operation.refresh.SearchRefreshOperation;
import pridanix.mirum.operation.update.CollectionUpdateCheckOperation;
import pridanix.mirum.operation.update.CollectionVisibilityCheckOperation;
import pridanix.mirum.operation.update.EntityUpdateCheckOperation;
import pridanix.mirum.operation.update.PublicationUpdateCheckOperation;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DownloadAndParseArticlesJsonOperation;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * OperationFactory makes all kinds of operations. It is responsible for dependency injection and
 * initialization of all of them. Each method here is quite simple and constructs a new operation.
 * A parameter to the method is usually the owner of the operation.
 */
@Singleton
public class OperationFactory
{
    @Inject
    ObjectGraph _applicationGraph;
    /**
     * The fields from here down are passed straight into operation constructors, so those
     * operations receive them as constructor arguments rather than through inject. Each one is
     * used only by the factories that name it.
     */
    @Inject
    DpsDownloadManager _downloadManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FileUtils _fileUtils;
    /**
     * Used by just one factory, createPinCollectionBrowsePageOperation.
     */
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    ArticleXmlReader _articleXmlReader;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    ArticleManifestXmlReader _manifestXmlReader;
    @Inject
    ManifestJsonReader _manifestJsonReader;
    /**
     * Passed to the shared-resource JSON download, the shared-resource download and the
     * browse-page pin, and to no other operation.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    /**
     * Used only by the manifest XML parse factory.
     */
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    ArticleViewUtils _articleViewUtils;
    /**
     * Used only by createPinCollectionArticlesOperation.
     */
    @Inject
    SignalFactory _signalFactory;
    /**
     * This and _collectionEvents are used only by createSearchRefreshOperation.
     */
    @Inject
    SearchEvents _searchEvents;
    @Inject
    CollectionEvents _collectionEvents;

    /**
     * Takes no arguments so the injection adapter can build the instance and then assign the
     * fields. Until that happens every field is null.
     */
    @Inject
    public OperationFactory()
    {
    }

    /**
     * Sign in operation
     * 
     * @param authenticationModel
     *            Owner of the operation
     * @param username
     * @param password
     * @return SignInOperation
     */
    public SignInOperation createSignIn(AuthenticationModel authenticationModel, String username,
            String password)
    {
        // The credentials go to the constructor. inject then fills the operation's own members,
        // and postConstruct runs only after that, so those members are already set when it runs.
        // The owner is attached with the one-argument setOwner, as in sign-out and unlike most
        // single operations here.
        SignInOperation op = new SignInOperation(username, password);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(authenticationModel);
        return op;
    }

    /**
     * Sign out operation
     * 
     * @param authenticationModel
     *            Owner of the operation
     * @return SignOutOperation
     */
    public SignOutOperation createSignOut(AuthenticationModel authenticationModel)
    {
        // Takes no constructor arguments; everything else reaches it through inject, and the
        // authentication model becomes its owner.
        SignOutOperation op = new SignOutOperation();
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(authenticationModel);
        return op;
    }

    /**
     * Manifest XML parse operation
     * 
     * @param article
     *            Owner of the operation
     * @return ManifestXmlParseOperation
     */
    public ManifestXmlParseOperation createManifestXmlParse(Article article)
    {
        // The file, database, stream and manifest-XML collaborators come from this factory's
        // fields and are passed as arguments, so they are present while the constructor runs. The
        // article is both a constructor argument and the owner, attached with the flag set to
        // true.
        ManifestXmlParseOperation op = new ManifestXmlParseOperation(article, _fileUtils,
                _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    /**
     * Manifest XML download operation
     * 
     * @param article
     *            Owner of the operation
     * @param collection
     * @return ManifestXmlDownloadOperation
     * @throws IOException
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(Article article,
            Collection collection) throws IOException
    {
        // The declared IOException can only come from the constructor or the three calls after it.
        // Nothing here catches it, so on failure no operation is returned.
        ManifestXmlDownloadOperation op = new ManifestXmlDownloadOperation(article, collection,
                _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    /**
     * Article download and parse operation
     * 
     * @param article
     *            Owner of the operation
     * @param progressListener
     * @return ArticleDownloadAndParseOperation
     * @throws IOException
     */
    public ArticleDownloadAndParseOperation createArticleDownloadAndParse(Article article,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
            throws IOException
    {
        // Takes ten constructor arguments, the most of any operation here, and eight of them come
        // from this factory's fields. The progress listener is passed through without a null
        // check.
        ArticleDownloadAndParseOperation op = new ArticleDownloadAndParseOperation(
                article,
                progressListener,
                _downloadManager,
                _threadUtils,
                _settingsService,
                _fileUtils,
                _streamFactory,
                _articleXmlReader,
                _folioXmlReader,
                _articleViewUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    /**
     * Entity refresh operation
     * 
     * @param entity
     *            Owner of the operation
     * @return EntityRefreshOperation
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity)
    {
        // Entity<?> accepts any entity type; the same entity is both the constructor argument and
        // the owner.
        EntityRefreshOperation op = new EntityRefreshOperation(entity);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(entity, true);
        return op;
    }

    /**
     * Collection refresh operation
     * 
     * @param collection
     *            Owner of the operation
     * @return CollectionRefreshOperation
     */
    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection)
    {
        // Same setup as the entity refresh, with the collection as both argument and owner.
        CollectionRefreshOperation op = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * Builds the same way as the collection refresh, but also gives the constructor the search and
     * collection analytics objects, which no other factory method passes.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection collection)
    {
        SearchRefreshOperation op = new SearchRefreshOperation(collection, _searchEvents,
                _collectionEvents);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * Creates a new LayoutRefreshOperation
     * 
     * @param layout
     *            Owner of the operation
     * @return LayoutRefreshOperation
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout)
    {
        LayoutRefreshOperation op = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(layout, true);
        return op;
    }

    /**
     * EntityUpdateCheckOperation is used without a type argument. Passing it a wildcard reference
     * and owner therefore raises raw-type and unchecked warnings, which this annotation silences.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(
            UnversionedReference<?> entity)
    {
        EntityUpdateCheckOperation op = new EntityUpdateCheckOperation(entity);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(entity, true);
        return op;
    }

    /**
     * Takes a reference typed to Publication, so only publication references are accepted here;
     * the reference is also the owner.
     */
    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(
            UnversionedReference<Publication> publication)
    {
        PublicationUpdateCheckOperation op = new PublicationUpdateCheckOperation(publication);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(publication, true);
        return op;
    }

    /**
     * Both flags go to the constructor unchanged; the factory neither combines nor validates them.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(
            UnversionedReference<FilteredCollection> collection,
            boolean isTopLevelCollection,
            boolean forceVisibilityCheck)
    {
        CollectionUpdateCheckOperation op = new CollectionUpdateCheckOperation(collection,
                isTopLevelCollection, forceVisibilityCheck);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(
            UnversionedReference<FilteredCollection> collection)
    {
        CollectionVisibilityCheckOperation op = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * The owner is the paged chunk passed in, not a collection, and the load option goes only to
     * the constructor.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(
            ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        CollectionLoadMoreElementsOperation op = new CollectionLoadMoreElementsOperation(elements,
                option);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(elements, true);
        return op;
    }

    /**
     * loadAtTarget goes only to the constructor; the parent collection becomes the owner.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(
            Collection parentCollection, LoadAtTarget loadAtTarget)
    {
        CollectionLoadElementsOperation op = new CollectionLoadElementsOperation(parentCollection,
                loadAtTarget);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(parentCollection, true);
        return op;
    }

    /**
     * Creates an ArticleUpdateAndDownloadOperationList
     * 
     * @param parentCollection
     * @param collectionElement
     * @param article
     *            Owner of the operation
     * @param isPrefetch
     * @return OperationList
     */
    public OperationList createArticleUpdateAndDownloadOperationList(Collection parentCollection,
            CollectionElement collectionElement, Article article, boolean isPrefetch)
    {
        // List and bucket operations from here on attach their owner with the one-argument
        // setOwner, while most single operations use the two-argument form with true.
        ArticleUpdateAndDownloadOperationList op = new ArticleUpdateAndDownloadOperationList(
                parentCollection, collectionElement, article, isPrefetch);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Creates an ArticleUpdateOperationList
     * 
     * @param article
     *            Owner of the operation
     * @param parentCollection
     * @return OperationList
     */
    public OperationList createArticleUpdateOperationList(Article article,
            Collection parentCollection)
    {
        // The constructor takes the article first, matching this method's parameter order; the
        // article is also the owner.
        ArticleUpdateOperationList op = new ArticleUpdateOperationList(article,
                parentCollection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Creates an ArticleDownloadAndParseOperationBucket
     * 
     * @param article
     *            Owner of the operation
     * @param collectionElement
     * @param isPrefetch
     * @return OperationBucket
     */
    public OperationBucket createArticleDownloadAndParseOperationBucket(Article article,
            CollectionElement collectionElement, boolean isPrefetch)
    {
        // The constructor expects collectionElement before article, the reverse of this method's
        // parameters, so the two are swapped when passed on.
        ArticleDownloadAndParseOperationBucket op = new ArticleDownloadAndParseOperationBucket(
                collectionElement, article, isPrefetch);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Creates an ArticleDownloadAndParseOperationList
     * 
     * @param article
     *            Owner of the operation
     * @param collectionElement
     * @param progressListener
     * @param isPrefetch
     * @return OperationList
     */
    public OperationList createArticleDownloadAndParseOperationList(Article article,
            CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            boolean isPrefetch)
    {
        // The list receives this factory instance as its last argument, in addition to the
        // article, element, listener and prefetch flag.
        ArticleDownloadAndParseOperationList op = new ArticleDownloadAndParseOperationList(article,
                collectionElement,
                progressListener,
                isPrefetch, this);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Purge operation. Checks what kind of object we should purge and then creates the right purge
     * operation.
     * 
     * @param p
     *            The purgeable object we delete
     * @return AbstractPurgeOperation corresponding to this object
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable p)
    {
        // The checks run in the order Article, SharedResource, Collection, so a purgeable matching
        // more than one gets the operation of the first match. For example, an Article always gets
        // an ArticlePurgeOperation. A Collection must also be a FilteredCollection, because it is
        // cast to one before construction. Any other type reaches the else branch. A null argument
        // fails there with a NullPointerException from getClass rather than the
        // IllegalArgumentException.
        AbstractPurgeOperation op = null;
        if (p instanceof Article)
        {
            op = new ArticlePurgeOperation((Article) p);
        }
        else if (p instanceof SharedResource)
        {
            op = new SharedResourcePurgeOperation((SharedResource) p);
        }
        else if (p instanceof Collection)
        {
            op = new CollectionPurgeOperation((FilteredCollection) p);
        }
        else
        {
            throw new IllegalArgumentException("Unhandled purgeable type "
                    + p.getClass().getSimpleName());
        }
        // Reached only when a branch built an operation, since the else branch throws first. That
        // lets the shared setup be written once here instead of in every branch.
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(p, true);
        return op;
    }

    /**
     * The timestamp is passed through unchanged, with no range check, and the purgeable is the
     * owner.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable,
            long lastAccessedTime)
    {
        UpdateAccessedTimeOperation op = new UpdateAccessedTimeOperation(purgeable,
                lastAccessedTime);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(purgeable, true);
        return op;
    }

    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(
            ContentElement<?> contentElement)
    {
        // The content element is both argument and owner, attached with the flag set to true.
        RefreshEntitlementsOperation op = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(contentElement, true);
        return op;
    }

    /**
     * Built like the entitlements refresh, except that the owner is attached with the one-argument
     * setOwner.
     */
    public RefreshOffersOperation createRefreshOffersOperation(
            ContentElement<?> contentElement)
    {
        RefreshOffersOperation op = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(contentElement);
        return op;
    }

    /**
     * The activity, product ID and content element all go to the constructor without checks; only
     * the content element becomes the owner.
     */
    public PurchaseOperation createPurchaseOperation(ContentElement<?> contentElement,
            String productId, DpsActivity activity)
    {
        PurchaseOperation op = new PurchaseOperation(contentElement, productId, activity);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(contentElement, true);
        return op;
    }

    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article)
    {
        RefreshProductIdsOperation op = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    /**
     * A list, so the article is attached as owner with the one-argument form; the listener and
     * prefetch flag go only to the constructor.
     */
    public OperationList createArticleSharedResourcesDownloadOperationList(Article article,
            CollectionElement collectionElement,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            boolean isPrefetch)
    {
        ArticleSharedResourcesDownloadOperationList op =
                new ArticleSharedResourcesDownloadOperationList(article,
                        collectionElement, progressListener, isPrefetch);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Takes the same three collaborators as the manifest XML download, but attaches its owner with
     * the one-argument setOwner.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(
            Article article, Collection collection)
            throws IOException
    {
        ManifestJsonDownloadOperation op = new ManifestJsonDownloadOperation(article,
                collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * Shares _manifestJsonReader with the shared-resource JSON parse. Unlike the XML parse, it is
     * not given _databaseUtils.
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(
            Article article)
    {
        ManifestJsonParseOperation op = new ManifestJsonParseOperation(article, _fileUtils,
                _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    /**
     * The owner is the article, even though the collection is also passed to the constructor.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
            Collection collection, Article article,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        SharedResourcesDownloadOperationBucket op = new SharedResourcesDownloadOperationBucket(
                collection, article, progressListener);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article);
        return op;
    }

    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(
            Collection collection, ArticleSharedResource articleSharedResource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        // Unlike the other shared-resource factories, the owner here is the ArticleSharedResource
        // join rather than a SharedResource.
        SharedResourceDownloadOperationList op = new SharedResourceDownloadOperationList(
                collection,
                articleSharedResource, progressListener);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(articleSharedResource);
        return op;
    }

    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(
            Collection collection, Article article, SharedResource sharedResource)
            throws IOException
    {
        // Gets the background executor in addition to the download collaborators the manifest
        // downloads take. The shared resource, not the article, is the owner.
        SharedResourceJsonDownloadOperation op = new SharedResourceJsonDownloadOperation(
                collection, article, sharedResource, _downloadManager, _threadUtils, _executor,
                _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(
            SharedResource sharedResource)
    {
        // Built the same way as the manifest JSON parse, but owned by the shared resource with the
        // flag set to true.
        SharedResourceJsonParseOperation op = new SharedResourceJsonParseOperation(sharedResource,
                _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
    }

    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(
            SharedResource sharedResource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
            throws IOException {
        // The progress listener and the four collaborators go to the constructor; the declared
        // IOException is not caught here.
        SharedResourceDownloadOperation op = new SharedResourceDownloadOperation(sharedResource,
                progressListener, _downloadManager, _executor, _threadUtils, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
    }

    public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(
            Article article){
        // The article is the only constructor argument and is also the owner.
        SetArticleSharedResourcesOperation op = new SetArticleSharedResourcesOperation(article);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(article, true);
        return op;
    }

    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(
            FilteredCollection browsePage,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener)
            throws IOException
    {
        // The only factory that passes _deviceUtils. The browse page is both argument and owner.
        PinCollectionBrowsePageOperation op = new PinCollectionBrowsePageOperation(browsePage,
                progressListener, _downloadManager, _executor, _threadUtils, _settingsService,
                _deviceUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(browsePage, true);
        return op;
    }

    public PinCollectionOperationList createPinCollectionOperationList(
            CollectionElement collectionElement, FilteredCollection collection)
    {
        // A list, so the collection is attached as owner with the one-argument form; the element
        // goes only to the constructor.
        PinCollectionOperationList op = new PinCollectionOperationList(collectionElement,
                collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection);
        return op;
    }

    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(
            FilteredCollection collection)
    {
        // This and the pin-state factories that follow (pinned, pinned with error, clear flags,
        // paged chunks, unpin) each take just the collection and share this setup, with the
        // collection as owner and the flag set to true.
        SetPinInProgressOperation op = new SetPinInProgressOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection)
    {
        SetPinnedOperation op = new SetPinnedOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(
            FilteredCollection collection)
    {
        SetPinnedWithErrorOperation op = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection)
    {
        ClearPinFlagsOperation op = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(
            CollectionElement collectionElement, FilteredCollection collection)
    {
        // The only factory that passes _signalFactory; the collection element goes only to the
        // constructor.
        PinCollectionArticlesOperation op = new PinCollectionArticlesOperation(collectionElement,
                collection,
                _signalFactory);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(
            FilteredCollection collection)
    {
        PinCollectionPagedChunksOperation op = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection)
    {
        UnpinCollectionOperation op = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public OperationBucket createCollectionElementsDownloadOperationBucket(
            CollectionElement collectionElement, FilteredCollection collection)
    {
        // A bucket, so the filtered collection is attached as owner with the one-argument form.
        CollectionElementsDownloadOperationBucket op = new CollectionElementsDownloadOperationBucket(
                collectionElement, collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection);
        return op;
    }

    public OperationList createPrefetchCardOperationsList(Card card)
    {
        // The list receives this factory, and its owner is the card's content element rather than
        // the card. card must therefore be non-null, since getContentElement is called on it for
        // the owner.
        PrefetchCardOperationList op = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(card.getContentElement());
        return op;
    }

    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation()
    {
        // Unlike every other create method, this one only injects. postConstruct and setOwner are
        // not called here, so the caller receives an operation with no owner set by the factory.
        DownloadAndParseArticlesJsonOperation op = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(op);
        return op;
    }

}
