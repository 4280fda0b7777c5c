/*
 * Fills the dependency fields of a CollectionViewController through a Dagger binding that only
 * injects members. The linker first calls attach, which looks up one binding per field by the
 * fully qualified type name. getDependencies then reports those bindings as member-injection
 * dependencies so the linker can resolve them. Last, injectMembers copies each binding's current
 * instance into the matching controller field. The bindings stay null until attach runs, so
 * calling injectMembers before attach fails with a NullPointerException.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.placeholder.peekaboo.PeekabooManager;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;
import pridanix.mirum.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Generated implementations for <tt>members/pridanix.mirum.collectionview.controller.CollectionViewController</tt>.
 * Do not modify!
 *
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
  /**
   * Each binding handle is set once in attach and read by getDependencies and injectMembers, so a
   * new field needs a line in all three methods.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ApplicationDownloadManager> _applicationDownloadManager;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<DpsCordovaWebViewFactory> _webViewFactory;
  private Binding<PinManager> _pinManager;

  /**
   * The provide key is null, so this binding can't create a controller and only injects fields
   * into one that already exists. The members key names the controller class, and false marks the
   * binding as not a singleton.
   */
  public CollectionViewController$$InjectAdapter() {
    super(null, "members/pridanix.mirum.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
  }

  /**
   * The SuppressWarnings covers the casts below, because requestBinding returns an untyped
   * binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the controller class as the one needing the binding, which the linker can
    // use in error messages. It passes this adapter's class loader so the linker can load the
    // requested type.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pridanix.mirum.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pridanix.mirum.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("pridanix.mirum.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("pridanix.mirum.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
    _applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("pridanix.mirum.operation.article.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", CollectionViewController.class, getClass().getClassLoader());
    _webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("pridanix.mirum.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass().getClassLoader());
    // The key strings must match the field types exactly, or the linker looks up a different or
    // missing binding.
    _pinManager = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager", CollectionViewController.class, getClass().getClassLoader());
  }

  /**
   * Only the second set is filled, because every dependency is a field and none is a constructor
   * argument. Leaving a binding out here means the linker may not resolve it, and its get() call
   * during injection could fail.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_applicationDownloadManager);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_webViewFactory);
    injectMembersBindings.add(_pinManager);
  }

  /**
   * Each value is fetched with get() when injection happens, so whether a field receives a shared
   * or a fresh instance depends on that binding. The assignments write directly to the
   * controller's fields, so those fields must stay visible from this package.
   */
  @Override
  public void injectMembers(CollectionViewController object) {
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._mediaManager = _mediaManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._applicationDownloadManager = _applicationDownloadManager.get();
    object._authenticationModel = _authenticationModel.get();
    object._webViewFactory = _webViewFactory.get();
    // The pin manager is injected last, but the fields don't depend on each other, so the order of
    // these assignments doesn't matter.
    object._pinManager = _pinManager.get();
  }
}
