package pridanix.mirum.content;

import pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<HtmlAssetView>} implementation which satisfies Dagger's
 * runtime dependency injection requirements.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  /**
   * Public no-arg constructor.
   */
  public HtmlAssetView$$InjectAdapter() {
    // The provide key is null, so this binding only injects members. HtmlAssetView is created
    // through its own constructor, not by the graph.
    super(null, "members/pridanix.mirum.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Bindings are looked up by fully qualified class name string, so renaming or moving a
    // dependency class breaks the lookup at run time.
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    // Links the superclass's member bindings so fields declared on DpsAbstractWebView are injected
    // as well.
    supertype = (Binding<DpsAbstractWebView>)linker.requestBinding("members/pridanix.mirum.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of all injected fields.  Note that this
   * does not inject constructor or method parameter dependencies, which
   * must be done outside of the MembersInjector by injecting them into
   * the constructor or method call that creates/invokes the method on the
   * instance.
   */
   @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    // This class's own fields are set first, then the superclass's injected fields.
    supertype.injectMembers(object);
  }

}
