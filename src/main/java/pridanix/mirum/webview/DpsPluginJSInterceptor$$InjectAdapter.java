/*
 * Dagger binding that supplies the singleton DpsPluginJSInterceptor by calling its no-argument
 * constructor; with no injected fields or constructor arguments, it has no attach or
 * member-injection step.
 */
package pridanix.mirum.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {
  public DpsPluginJSInterceptor$$InjectAdapter() {
    super("pridanix.mirum.webview.DpsPluginJSInterceptor", "members/pridanix.mirum.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }
}
