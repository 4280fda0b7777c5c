/*
 * Holds the services injected into it and hands them to the controllers, context and helper
 * objects of the collection view, so callers pass only per-view values such as the element,
 * indices and flags. The fields are filled after construction by field injection, so every create
 * method depends on injection having run first. The controller class is chosen from the kind of
 * content an element holds, and each CollectionContext created here receives this factory itself.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.analytics.metrics.ReferralMetrics;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.CollectionFragment;
import pridanix.mirum.collectionview.paywall.MeteringDwellManager;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.operation.article.CollectionDownloadManager;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class that injects a number of services, and is then used to create the ViewControllers
 * and related helpers that may be requested.
 */
@Singleton
public class ViewControllerFactory
{

  /**
   * The fields are package-private rather than private so the generated adapter in this package
   * can assign them, and each is null until injectMembers has run.
   */
  @Inject
  PreferencesService _preferencesService;
  @Inject
  SignalFactory _signalFactory;

  @Inject
  BackgroundExecutor _executor;
  @Inject
  NetworkUtils _networkUtils;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  SettingsService _settingsService;

  @Inject
  ViewFactory _viewFactory;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  OperationFactory _operationFactory;

  @Inject
  CollectionEvents _collectionEvents;
  @Inject
  ArticleEvents _articleEvents;
  @Inject
  BannerEvents _bannerEvents;
  @Inject
  ReferralMetrics _referralMetrics;
  @Inject
  EntitlementService _entitlementService;

  @Inject
  AuthenticationModel _authenticationModel;

  @Inject
  PurgeManager _purgeManager;

  @Inject
  SearchEvents _searchEvents;

  @Inject
  PinManager _pinManager;

  @Inject
  ArticleViewUtils _articleViewUtils;

  /**
   * The constructor sets nothing, because all dependencies are assigned afterwards by the adapter.
   * An instance made with new outside injection keeps every field null.
   */
  @Inject
  public ViewControllerFactory()
  {
  }


  /**
   * An Article becomes an ArticleViewController with six of the services, and a Collection becomes
   * a BrowseViewController with fifteen. isAnimating is passed on only in the Article case.
   */
  public AbstractEntityViewController createEntityViewController(
      CollectionContext context,
      CollectionElement element,
      int distanceFromRootElement,
      int pinnedIndex,
      boolean isAnimating,
      boolean preventNewDownloads)
  {
    ContentElement<?> content = element.getContentElement();

    if(content instanceof Article)
      return new ArticleViewController(context, element, (Article) content, distanceFromRootElement,
          pinnedIndex, isAnimating, preventNewDownloads,
          _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
    if(content instanceof Collection)
      return new BrowseViewController(
          context, element, distanceFromRootElement, pinnedIndex, preventNewDownloads,
          _threadUtils, _executor, _settingsService, _deviceUtils,
          _viewFactory, _networkUtils,
          _collectionEvents, _articleEvents, _bannerEvents, _signalFactory, _operationFactory,
          _purgeManager, _authenticationModel, _searchEvents, _pinManager);

    // Any other content type ends here, and the message includes its simple class name. A null
    // content also fails both instanceof checks, and then getClass throws NullPointerException
    // before the message is built.
    throw new IllegalArgumentException("Unhandled collection element type: "
        + content.getClass().getSimpleName());
  }

  public AbstractArticleContentViewController createArticleContentViewController(
      CollectionContext context,
      CollectionElement element,
      int windowIndex,
      boolean activateController)
  {
    // The cast assumes the element holds an Article, so any other content type throws
    // ClassCastException here.
    Article article = (Article) element.getContentElement();
    // The HTML check comes first, so an HTML article that is also fit to screen still gets the
    // HTML controller. Other articles split on isFitToScreen, and activateController reaches only
    // the fixed-layout controller.
    if(_articleViewUtils.isHtmlArticle(article))
      return new HtmlArticleContentViewController(context, element, windowIndex, _signalFactory, _collectionEvents, _articleEvents);
    else
    if(article.isFitToScreen())
      return new FixedLayoutArticleContentViewController(context, element, windowIndex, activateController, _signalFactory, _collectionEvents, _articleEvents);
    else
      return new PdfFitWidthArticleContentViewController(context, element, windowIndex, _signalFactory, _collectionEvents, _articleEvents);
  }


  public CollectionViewController createCollectionViewController(CollectionActivity activity, HudViewController hudViewController,
      CollectionFragment fragment, LoadAt loadAt)
  {
    // Unlike the other create methods, this one passes none of the injected services.
    return new CollectionViewController(activity, hudViewController, fragment, loadAt);
  }

  public HudViewController createHudViewController(AppCompatActivity activity)
  {
    // Any AppCompatActivity is accepted here, not only a CollectionActivity, and ten of the
    // injected services are passed in.
    return new HudViewController(
        activity, _threadUtils, _referralMetrics,
        _executor, _networkUtils, _entitlementService, _authenticationModel,
        _viewFactory, _preferencesService, _deviceUtils, _searchEvents);
  }

  public CollectionContext createCollectionContext(CollectionActivity activity, HudViewController hudViewController,
      CollectionElement collectionElement, UnversionedReference<Publication> publicationReference,
      CollectionElement drawerCollectionElement, CollectionFragment collectionFragment,
      ApplicationDownloadManager applicationDownloadManager, boolean isOpenTo)
  {
    // Passes this factory along with the caller's values, so the new context carries the same
    // singleton factory that built it.
    return new CollectionContext(
        activity, hudViewController, collectionElement, publicationReference,
        drawerCollectionElement, collectionFragment, applicationDownloadManager, this, isOpenTo);
  }

  public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment)
  {
    return new OverlayBindingActionService(_executor, collectionFragment);
  }

  public CollectionDownloadManager createCollectionDownloadManager(CollectionElement collectionElement,
      CollectionScrollPositionManager scrollPositionManager)
  {
    // The true argument is fixed for every download manager made here, and the signal factory is
    // the only injected service it receives.
    return new CollectionDownloadManager(collectionElement, true, scrollPositionManager, _signalFactory);
  }

  public MeteringDwellManager createMeteringDwellManager(
      CollectionContext context,
      CollectionScrollPositionManager scrollPositionManager)
  {
    // Receives only the caller's context and scroll position manager and none of the injected
    // services.
    return new MeteringDwellManager(context, scrollPositionManager);
  }

  public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement,
      Collection collection, CollectionScrollPositionManager.ScrollPositionManagerMode mode, boolean executingOpenTo)
  {
    // Shares the single injected SignalFactory with the other objects built by this factory.
    return new CollectionScrollPositionManager(collectionElement, collection, mode, _signalFactory, executingOpenTo);
  }
}
