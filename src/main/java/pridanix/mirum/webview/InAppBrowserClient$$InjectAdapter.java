/*
 * Supplies InAppBrowserClient with its NetworkUtils and SharedResourceUtils fields through Dagger.
 * attach resolves both bindings through the Linker, getDependencies lists them as
 * members-injection dependencies, and injectMembers assigns their values, so attach must come
 * first.
 */
package pridanix.mirum.webview;

import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public InAppBrowserClient$$InjectAdapter() {
    // A null provide key makes this a members-only binding, matching the client constructor, which
    // injects itself through the application graph.
    super(null, "members/pridanix.mirum.webview.InAppBrowserClient", false, InAppBrowserClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pridanix.mirum.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("pridanix.mirum.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(InAppBrowserClient object) {
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
