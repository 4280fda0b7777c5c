/*
 * Puts the running application instance into a Dagger 1 object graph and supplies the few objects
 * that the injected classes cannot get from their own injectable constructors. The same
 * application object is handed out under three types: MainApplication, Application and Context.
 * Resources, the graph itself and an AuthenticationProvider are all derived from that object or
 * from other bindings. A ReferralMetrics and a Jackson JsonFactory are created once per graph.
 * Because library is true, Dagger does not fail validation when some of these bindings go unused.
 * The listed static injections are only filled once the graph's injectStatics is called.
 */
package pridanix.mirum;

import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationProvider;
import pridanix.mirum.entitlement.EntitlementService;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The application's object graph: the classes it injects, the classes whose statics it sets, and
 * the bindings that no class of the app provides itself through an injectable constructor.
 */
@Module(
        injects = {
                pridanix.mirum.InAppBrowserActivity.class,
                pridanix.mirum.analytics.AnalyticsAppEvents.class,
                pridanix.mirum.analytics.AnalyticsTracker.class,
                pridanix.mirum.analytics.ArticleEvents.class,
                pridanix.mirum.analytics.BannerEvents.class,
                pridanix.mirum.analytics.CollectionEvents.class,
                pridanix.mirum.analytics.OverlayTracker.class,
                pridanix.mirum.analytics.SearchEvents.class,
                pridanix.mirum.analytics.VideoOverlayTracker.class,
                pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader.class,
                pridanix.mirum.articlemodel.parser.ArticleXmlReader.class,
                pridanix.mirum.articlemodel.parser.FolioXmlReader.class,
                pridanix.mirum.articlemodel.parser.ManifestJsonParser.class,
                pridanix.mirum.articlemodel.parser.ManifestJsonReader.class,
                pridanix.mirum.auth.AuthProgressDialogFactory.class,
                pridanix.mirum.auth.AuthenticationHandler.class,
                pridanix.mirum.auth.AuthenticationHandlerFactory.class,
                pridanix.mirum.auth.AuthenticationModel.class,
                pridanix.mirum.auth.NativeAuthenticationFragment.class,
                pridanix.mirum.auth.WebViewAuthenticationFragment.class,
                pridanix.mirum.browseview.view.BrowseView.class,
                pridanix.mirum.browseview.view.CardView.class,
                pridanix.mirum.browseview.view.UpdatePill.class,
                pridanix.mirum.collectionview.CollectionActivity.class,
                pridanix.mirum.collectionview.CollectionFragment.class,
                pridanix.mirum.collectionview.controller.ArticleViewController.class,
                pridanix.mirum.collectionview.controller.ArticleViewUtils.class,
                pridanix.mirum.collectionview.controller.BrowseViewController.class,
                pridanix.mirum.collectionview.controller.CollectionViewController.class,
                pridanix.mirum.collectionview.controller.CollectionViewUtils.class,
                pridanix.mirum.collectionview.controller.FixedLayoutArticleContentViewController.class,
                pridanix.mirum.collectionview.controller.HtmlArticleContentViewController.class,
                pridanix.mirum.collectionview.controller.PdfFitWidthArticleContentViewController.class,
                pridanix.mirum.collectionview.controller.ViewControllerFactory.class,
                pridanix.mirum.collectionview.drawer.DrawerItemHolder.class,
                pridanix.mirum.collectionview.drawer.DrawerView.class,
                pridanix.mirum.collectionview.gesture.DpsGestureDetector.class,
                pridanix.mirum.collectionview.gesture.DpsGestureListener.class,
                pridanix.mirum.collectionview.model.VideoOverlayViewModel.class,
                pridanix.mirum.collectionview.paywall.MeteringDwellManager.class,
                pridanix.mirum.collectionview.paywall.PaywallDialogFragment.class,
                pridanix.mirum.collectionview.pinning.PinCollectionDialogFragment.class,
                pridanix.mirum.collectionview.pinning.PinManager.class,
                pridanix.mirum.collectionview.pinning.PinUtils.class,
                pridanix.mirum.collectionview.view.InvalidateLifecycleButton.class,
                pridanix.mirum.collectionview.view.OperationProgressBar.class,
                pridanix.mirum.collectionview.view.OperationProgressWheel.class,
                pridanix.mirum.collectionview.view.SplashScreenView.class,
                pridanix.mirum.configuration.SettingsService.class,
                pridanix.mirum.content.AssetView.class,
                pridanix.mirum.content.ContentFactory.class,
                pridanix.mirum.content.HtmlAssetView.class,
                pridanix.mirum.content.MediaPlaybackManager.class,
                pridanix.mirum.content.MemoryManager.class,
                pridanix.mirum.content.PdfAssetView.class,
                pridanix.mirum.content.RendererFactory.class,
                pridanix.mirum.content.ScrollView2D.class,
                pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory.class,
                pridanix.mirum.content.overlays.AudioPlayable.class,
                pridanix.mirum.content.overlays.CustomVideoControls.class,
                pridanix.mirum.content.overlays.ImageOverlayView.class,
                pridanix.mirum.content.overlays.ImagePanOverlayView.class,
                pridanix.mirum.content.overlays.ImageSequenceOverlayView.class,
                pridanix.mirum.content.overlays.OverlayFactory.class,
                pridanix.mirum.content.overlays.ScrollableFrameOverlayView.class,
                pridanix.mirum.content.overlays.VideoOverlayView.class,
                pridanix.mirum.content.overlays.binding.BindingsFactory.class,
                pridanix.mirum.content.overlays.binding.OverlayActionTasks.class,
                pridanix.mirum.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class,
                pridanix.mirum.content.overlays.binding.OverlayActionTasks.ParallelActionTask.class,
                pridanix.mirum.content.overlays.binding.OverlayBindingActionService.class,
                pridanix.mirum.content.overlays.web.WebOverlayView.class,
                pridanix.mirum.downloadmanager.DpsDownloadManager.class,
                pridanix.mirum.downloadmanager.DpsDownloadRunnable.class,
                pridanix.mirum.downloadmanager.DpsDownloadRunnableFactory.class,
                pridanix.mirum.entitlement.DirectEntitlementService.class,
                pridanix.mirum.entitlement.EntitlementService.class,
                pridanix.mirum.extensibility.context.CQMContext.class,
                pridanix.mirum.extensibility.user.CQMUser.class,
                pridanix.mirum.glide.DpsContentElementFetcher.class,
                pridanix.mirum.glide.DpsOkHttpFetcher.class,
                pridanix.mirum.glide.DpsSafeKeyGenerator.class,
                pridanix.mirum.image.BitmapFactory.class,
                pridanix.mirum.image.BitmapPool.class,
                pridanix.mirum.library.settings.SettingsActivity.class,
                pridanix.mirum.library.settings.SettingsFragment.class,
                pridanix.mirum.library.settings.StorageSelectorFragment.class,
                pridanix.mirum.logging.LoggingService.class,
                pridanix.mirum.model.Article.class,
                pridanix.mirum.model.Article.DownloadPart.class,
                pridanix.mirum.model.ArticleScrollPosition.class,
                pridanix.mirum.model.ArticleScrollPosition.ScrollPositionOptions.class,
                pridanix.mirum.model.Banner.class,
                pridanix.mirum.model.Banner.TapAction.class,
                pridanix.mirum.model.Card.class,
                pridanix.mirum.model.CardMatrix.class,
                pridanix.mirum.model.CardTemplate.class,
                pridanix.mirum.model.CardTemplate.CardBlueprint.class,
                pridanix.mirum.model.CardTemplate.GroupAlignment.class,
                pridanix.mirum.model.CardTemplate.Layout.class,
                pridanix.mirum.model.CardTemplate.TextAlignment.class,
                pridanix.mirum.model.ChunkElementsAddedData.class,
                pridanix.mirum.model.ChunkElementsAddedData.LocationAdded.class,
                pridanix.mirum.model.Collection.class,
                pridanix.mirum.model.Collection.OpenTo.class,
                pridanix.mirum.model.Collection.ReadingPosition.class,
                pridanix.mirum.model.CollectionChunks.class,
                pridanix.mirum.model.CollectionScrollPosition.class,
                pridanix.mirum.model.ContentElement.class,
                pridanix.mirum.model.DistilledCardTemplate.class,
                pridanix.mirum.model.DistilledCardTemplate.DistilledBorder.class,
                pridanix.mirum.model.DistilledCardTemplate.DistilledMetadataGroup.class,
                pridanix.mirum.model.DistilledCardTemplate.DistilledTemplateImage.class,
                pridanix.mirum.model.DistilledCardTemplate.DistilledTextField.class,
                pridanix.mirum.model.DynamicSizedImageHref.class,
                pridanix.mirum.model.Entity.class,
                pridanix.mirum.model.FilteredCollection.class,
                pridanix.mirum.model.FilteredCollection.DownloadPart.class,
                pridanix.mirum.model.FilteredCollection.PinState.class,
                pridanix.mirum.model.FilteredCollectionData.class,
                pridanix.mirum.model.FilteredPagedChunk.class,
                pridanix.mirum.model.Layout.class,
                pridanix.mirum.model.PagedChunk.class,
                pridanix.mirum.model.PagedChunkUpdater.class,
                pridanix.mirum.model.Publication.class,
                pridanix.mirum.model.SharedResource.class,
                pridanix.mirum.model.SharedResource.DownloadPart.class,
                pridanix.mirum.model.Tile.class,
                pridanix.mirum.model.enums.AccessState.class,
                pridanix.mirum.model.enums.EntityType.class,
                pridanix.mirum.model.enums.Marketplace.class,
                pridanix.mirum.model.enums.Orientation.class,
                pridanix.mirum.model.factory.EntityFactory.class,
                pridanix.mirum.model.joins.ArticleSharedResource.class,
                pridanix.mirum.model.joins.CollectionElement.class,
                pridanix.mirum.model.joins.LayoutCardTemplate.class,
                pridanix.mirum.model.joins.UnversionedReference.class,
                pridanix.mirum.model.preflight.MasterAccount.class,
                pridanix.mirum.model.preflight.PreflightPublication.class,
                pridanix.mirum.model.vo.ArticleDescriptor.class,
                pridanix.mirum.model.vo.ArticleManifestDescriptor.class,
                pridanix.mirum.model.vo.BannerDescriptor.class,
                pridanix.mirum.model.vo.CardTemplateDescriptor.class,
                pridanix.mirum.model.vo.CardTemplateDescriptor.Border.class,
                pridanix.mirum.model.vo.CardTemplateDescriptor.MetadataGroup.class,
                pridanix.mirum.model.vo.CardTemplateDescriptor.TemplateImage.class,
                pridanix.mirum.model.vo.CardTemplateDescriptor.TextField.class,
                pridanix.mirum.model.vo.CollectionDescriptor.class,
                pridanix.mirum.model.vo.DownSamplesLinkDescriptor.class,
                pridanix.mirum.model.vo.ElementsDescriptor.class,
                pridanix.mirum.model.vo.IslandDescriptor.class,
                pridanix.mirum.model.vo.LayoutDescriptor.class,
                pridanix.mirum.model.vo.LinkDescriptor.class,
                pridanix.mirum.model.vo.ManifestJsonDescriptor.class,
                pridanix.mirum.model.vo.PublicationDescriptor.class,
                pridanix.mirum.model.vo.Resource.class,
                pridanix.mirum.model.vo.SharedResourceDescriptor.class,
                pridanix.mirum.operation.FileListDownloadProgress.class,
                pridanix.mirum.operation.Operation.DoubleStartException.class,
                pridanix.mirum.operation.OperationFactory.class,
                pridanix.mirum.operation.OperationManager.class,
                pridanix.mirum.operation.OperationOwnerDelegate.class,
                pridanix.mirum.operation.OperationState.class,
                pridanix.mirum.operation.PersistenceUtils.class,
                pridanix.mirum.operation.PurchaseOperation.class,
                pridanix.mirum.operation.RefreshEntitlementsOperation.class,
                pridanix.mirum.operation.RefreshOffersOperation.class,
                pridanix.mirum.operation.SignInOperation.class,
                pridanix.mirum.operation.SignOutOperation.class,
                pridanix.mirum.operation.VersionedEntityMimeTypes.class,
                pridanix.mirum.operation.article.ApplicationDownloadManager.class,
                pridanix.mirum.operation.article.ArticleDownloadAndParseOperation.class,
                pridanix.mirum.operation.article.ArticleDownloadAndParseOperationBucket.class,
                pridanix.mirum.operation.article.ArticleDownloadAndParseOperationList.class,
                pridanix.mirum.operation.article.ArticleDownloadFutureTask.class,
                pridanix.mirum.operation.article.ArticleDownloadFutureTask.DownloadTaskType.class,
                pridanix.mirum.operation.article.ArticleSharedResourcesDownloadOperationList.class,
                pridanix.mirum.operation.article.ArticleUpdateAndDownloadOperationList.class,
                pridanix.mirum.operation.article.ArticleUpdateOperationList.class,
                pridanix.mirum.operation.article.CollectionDownloadManager.class,
                pridanix.mirum.operation.article.ManifestJsonDownloadOperation.class,
                pridanix.mirum.operation.article.ManifestJsonParseOperation.class,
                pridanix.mirum.operation.article.ManifestXmlDownloadOperation.class,
                pridanix.mirum.operation.article.ManifestXmlParseOperation.class,
                pridanix.mirum.operation.article.RefreshProductIdsOperation.class,
                pridanix.mirum.operation.article.SetArticleSharedResourcesOperation.class,
                pridanix.mirum.operation.article.SharedResourceDownloadOperation.class,
                pridanix.mirum.operation.article.SharedResourceDownloadOperationList.class,
                pridanix.mirum.operation.article.SharedResourceJsonDownloadOperation.class,
                pridanix.mirum.operation.article.SharedResourceJsonParseOperation.class,
                pridanix.mirum.operation.article.SharedResourcesDownloadOperationBucket.class,
                pridanix.mirum.operation.collection.CollectionElementsDownloadOperationBucket.class,
                pridanix.mirum.operation.collection.CollectionLoadElementsOperation.class,
                pridanix.mirum.operation.collection.CollectionLoadMoreElementsOperation.class,
                pridanix.mirum.operation.exceptions.DistributionException.class,
                pridanix.mirum.operation.exceptions.ModelObjectException.class,
                pridanix.mirum.operation.exceptions.OperationException.class,
                pridanix.mirum.operation.helpers.CollectionDependencyHelper.class,
                pridanix.mirum.operation.pinning.ClearPinFlagsOperation.class,
                pridanix.mirum.operation.pinning.PinCollectionArticlesOperation.class,
                pridanix.mirum.operation.pinning.PinCollectionBrowsePageOperation.class,
                pridanix.mirum.operation.pinning.PinCollectionOperationList.class,
                pridanix.mirum.operation.pinning.PinCollectionPagedChunksOperation.class,
                pridanix.mirum.operation.pinning.PinOperationProgress.class,
                pridanix.mirum.operation.pinning.SetPinInProgressOperation.class,
                pridanix.mirum.operation.pinning.SetPinnedOperation.class,
                pridanix.mirum.operation.pinning.SetPinnedWithErrorOperation.class,
                pridanix.mirum.operation.pinning.UnpinCollectionOperation.class,
                pridanix.mirum.operation.prefetch.PrefetchCardOperationList.class,
                pridanix.mirum.operation.prefetch.PrefetchManager.class,
                pridanix.mirum.operation.purge.ArticlePurgeOperation.class,
                pridanix.mirum.operation.purge.CollectionPurgeOperation.class,
                pridanix.mirum.operation.purge.PurgeManager.class,
                pridanix.mirum.operation.purge.SharedResourcePurgeOperation.class,
                pridanix.mirum.operation.purge.UpdateAccessedTimeOperation.class,
                pridanix.mirum.operation.refresh.CollectionRefreshOperation.class,
                pridanix.mirum.operation.refresh.EntityRefreshOperation.class,
                pridanix.mirum.operation.refresh.LayoutRefreshOperation.class,
                pridanix.mirum.operation.refresh.SearchRefreshOperation.class,
                pridanix.mirum.operation.update.CollectionUpdateCheckOperation.class,
                pridanix.mirum.operation.update.CollectionVisibilityCheckOperation.class,
                pridanix.mirum.operation.update.EntityUpdateCheckOperation.class,
                pridanix.mirum.operation.update.PublicationUpdateCheckOperation.class,
                pridanix.mirum.pdf.PdfManager.class,
                pridanix.mirum.persistence.ApplicationOpenHelper.class,
                pridanix.mirum.persistence.ModelObjectCache.class,
                pridanix.mirum.persistence.PersistenceManager.class,
                pridanix.mirum.persistence.UpgradeHelper.class,
                pridanix.mirum.placeholder.TestActivity.class,
                pridanix.mirum.placeholder.TestDpsDownloadTaskFragment.class,
                pridanix.mirum.placeholder.TestSettingsFragment.class,
                pridanix.mirum.placeholder.peekaboo.PeekabooManager.class,
                pridanix.mirum.preflightview.PreflightDrawerActivity.class,
                pridanix.mirum.preflightview.PreflightLoginActivity.class,
                pridanix.mirum.preflightview.PreflightModel.class,
                pridanix.mirum.preflightview.PreflightProfileActivity.class,
                pridanix.mirum.preflightview.PreflightProjectsAdapter.class,
                pridanix.mirum.preflightview.PreflightProjectsFragment.class,
                pridanix.mirum.purchasing.PurchasingService.class,
                pridanix.mirum.push.DpsGcmListenerService.class,
                pridanix.mirum.push.PushService.class,
                pridanix.mirum.push.RegistrationIntentService.class,
                pridanix.mirum.signal.SignalFactory.class,
                pridanix.mirum.socialshare.SocialShareService.class,
                pridanix.mirum.utils.ActivityLifecycleService.class,
                pridanix.mirum.utils.AlertUtils.class,
                pridanix.mirum.utils.AmasParser.class,
                pridanix.mirum.utils.ArticlesJsonParser.class,
                pridanix.mirum.utils.BackdoorUtils.class,
                pridanix.mirum.utils.BitmapUtils.class,
                pridanix.mirum.utils.DatabaseUtils.class,
                pridanix.mirum.utils.DeviceUtils.class,
                pridanix.mirum.utils.DownloadAndParseArticlesJsonOperation.class,
                pridanix.mirum.utils.EntityDeliveryServiceParser.class,
                pridanix.mirum.utils.ExceptionUtils.class,
                pridanix.mirum.utils.ExtensibilityUtils.class,
                pridanix.mirum.utils.ExternalIntentHandler.class,
                pridanix.mirum.utils.FileUtils.class,
                pridanix.mirum.utils.FontUtils.class,
                pridanix.mirum.utils.HttpUtils.class,
                pridanix.mirum.utils.MediaUtils.class,
                pridanix.mirum.utils.NetworkUtils.class,
                pridanix.mirum.utils.NotificationHelper.class,
                pridanix.mirum.utils.PreferencesService.class,
                pridanix.mirum.utils.SharedPreferencesFactory.class,
                pridanix.mirum.utils.SharedResourceUtils.class,
                pridanix.mirum.utils.StorageUtils.class,
                pridanix.mirum.utils.UriUtils.class,
                pridanix.mirum.utils.concurrent.BackgroundExecutor.class,
                pridanix.mirum.utils.concurrent.NetworkExecutor.class,
                pridanix.mirum.utils.concurrent.ThreadUtils.class,
                pridanix.mirum.utils.factories.ScrollerFactory.class,
                pridanix.mirum.utils.factories.StreamFactory.class,
                pridanix.mirum.utils.factories.ViewFactory.class,
                pridanix.mirum.web.WebViewUtils.class,
                pridanix.mirum.webview.DpsCordovaWebViewFactory.class,
                pridanix.mirum.webview.DpsPluginJSInterceptor.class,
                pridanix.mirum.webview.DpsSystemWebView.class,
                pridanix.mirum.webview.DpsSystemWebViewClient.class,
                pridanix.mirum.webview.DpsWebViewJavascriptInterface.class,
                pridanix.mirum.webview.InAppBrowserClient.class,
                pridanix.mirum.webview.InAppBrowserFragment.class,
                pridanix.mirum.webview.JavascriptEventToViewerGesture.class,
                pridanix.mirum.webview.WebViewClientFactory.class,
        },
        staticInjections = {
                pridanix.mirum.model.Article.class,
                pridanix.mirum.model.Banner.class,
                pridanix.mirum.model.CardTemplate.class,
                pridanix.mirum.model.Collection.class,
                pridanix.mirum.model.ContentElement.class,
                pridanix.mirum.model.DistilledCardTemplate.class,
                pridanix.mirum.model.FilteredCollectionData.class,
                pridanix.mirum.model.Layout.class,
                pridanix.mirum.model.PagedChunk.class,
                pridanix.mirum.model.Publication.class,
                pridanix.mirum.model.SharedResource.class,
                pridanix.mirum.model.joins.ArticleSharedResource.class,
                pridanix.mirum.model.joins.CollectionElement.class,
                pridanix.mirum.model.joins.LayoutCardTemplate.class,
                pridanix.mirum.model.joins.UnversionedReference.class,
                pridanix.mirum.model.preflight.MasterAccount.class,
                pridanix.mirum.model.preflight.PreflightPublication.class,
                pridanix.mirum.preflightview.PreflightModel.class,
                pridanix.mirum.signal.collection.SignalingArrayList.class,
                pridanix.mirum.signal.collection.SignalingHashMap.class,
                pridanix.mirum.utils.PdfUtils.class,
                pridanix.mirum.utils.UriUtils.class,
        },
        library = true
)
public class ApplicationModule {

    // The one application instance behind the first five providers; it is final and set only in
    // the constructor, so every request for it returns the same object for the life of the module.
    private final MainApplication _application;

    // The application must already exist when the module is built, because the module stores it
    // and the graph cannot be created without the module. A null argument is not checked here; it
    // would only show up later, when a provider returns null or calls a method on it.
    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    // There is no @Singleton here, yet each call returns the same stored instance, so injected
    // fields still share one object without Dagger caching it.
    @Provides
    MainApplication provideMainApplication() {
        // Classes that need members only MainApplication has, such as getApplicationGraph, ask for
        // this type rather than Application.
        return _application;
    }

    // This is the same object as the MainApplication binding, upcast, for classes that only need
    // the platform Application type.
    @Provides
    Application provideApplication() {
        // Returning the stored field rather than a new object keeps Application and
        // MainApplication injections identical.
        return _application;
    }

    // Any injected Context is always the application itself, never an activity, whatever class
    // receives it.
    @Provides
    Context provideContext() {
        // The application doubles as the Context, so a Context taken from the graph lives as long
        // as the process rather than as long as a screen.
        return _application;
    }

    // This provider is unscoped, so getResources is called anew on each injection rather than
    // cached in the graph.
    @Provides
    Resources provideResources() {
        // The Resources come from the application, so they carry its configuration, not that of
        // any one activity.
        return _application.getResources();
    }

    /**
     * The graph this module belongs to, for the factories that inject the objects they create.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        // The graph is built from this module, so the module cannot hold the graph at construction
        // time. Reading it from the application at call time closes that loop. Each request
        // returns whatever getApplicationGraph reports at that moment, and nothing is cached.
        return _application.getApplicationGraph();
    }

    // The EntitlementService argument is resolved by the graph through its own binding. @Singleton
    // makes Dagger keep the first result, so every AuthenticationProvider injection gets that same
    // entitlement object for the life of the graph.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // The entitlement service is handed out upcast, so code that asks for
        // AuthenticationProvider calls straight into it. Whether it is the same object as a
        // directly injected EntitlementService depends on how that type is scoped.
        return entitlementService;
    }

    // @Singleton makes Dagger create one ReferralMetrics per graph on first request, and hand that
    // instance to every later injection.
    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        // The plain constructor is enough here, because the provider needs nothing from the graph
        // to build this object.
        return new ReferralMetrics();
    }

    // There is one JsonFactory per graph. Jackson factories are meant to be shared and reused to
    // create parsers and generators, so every injected parser uses this instance rather than
    // building its own.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        // The factory has default Jackson settings. A change of features made here would reach
        // every class that takes the JsonFactory from the graph.
        return new JsonFactory();
    }
}
