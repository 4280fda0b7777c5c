/*
 * Wires the injected collaborators of ArticleViewController through Dagger 1's linker. attach must
 * run first: it fills one binding per injected field by key, plus a members-only binding for
 * AbstractEntityViewController. getDependencies then reports all nine as members-injection
 * dependencies. injectMembers copies each binding's instance into the matching package-private
 * field of an existing controller and then chains to the superclass binding so the inherited
 * fields are filled as well.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.placeholder.peekaboo.PeekabooManager;
import pridanix.mirum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the {@code @Inject} annotated members of {@link ArticleViewController}.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  /**
   * Every binding field stays null until attach runs, and injectMembers dereferences them without
   * checks, so attach has to come first.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  /**
   * Members-only binding for the superclass, used to continue injection up the class hierarchy.
   */
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // The provide key is null and the members key carries the "members/" prefix, so this binding
    // can only inject into instances created elsewhere, never construct one; the controller's
    // constructor requests that injection itself.
    super(null, "members/pridanix.mirum.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  /**
   * Used internally by Dagger 1 to link the class members that are bound by this Adapter.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and the controller class is passed as the
    // requiring object for resolution errors.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pridanix.mirum.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pridanix.mirum.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("pridanix.mirum.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("pridanix.mirum.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    // Unlike the field bindings, this request passes the two extra flags Linker accepts and asks
    // for members injection of the superclass, not for an instance of it.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/pridanix.mirum.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger 1 to resolve the dependencies of {@code get}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members set and none into getBindings, because this adapter
    // never provides new instances.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ArticleViewController object) {
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    // The superclass's fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
