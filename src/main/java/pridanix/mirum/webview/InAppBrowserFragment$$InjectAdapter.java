/*
 * Both builds and injects InAppBrowserFragment for Dagger. Because it is also a Provider, get
 * creates the fragment with its no-arg constructor and then fills WebViewUtils,
 * ExternalIntentHandler and WebViewClientFactory. attach resolves the three bindings through the
 * Linker, getDependencies reports them, and both get and injectMembers depend on attach having
 * run.
 */
package pridanix.mirum.webview;

import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The non-null provide key lets the graph hand out the class itself, not only inject it. The
    // binding is not a singleton, so each get returns a new fragment.
    super("pridanix.mirum.webview.InAppBrowserFragment", "members/pridanix.mirum.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("pridanix.mirum.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("pridanix.mirum.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
    _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("pridanix.mirum.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    // Fields are filled before the fragment is returned, so callers never see it uninjected.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }
}
