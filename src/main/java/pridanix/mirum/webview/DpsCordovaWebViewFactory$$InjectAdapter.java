/*
 * Dagger adapter that builds and field-injects the singleton DpsCordovaWebViewFactory. The linker
 * calls attach first, which resolves both dependency bindings by key. get then passes the executor
 * to the constructor and hands the new object to injectMembers, which sets the extensibility-utils
 * field. Calling get or injectMembers before attach fails, because both bindings are still null at
 * that point.
 */
package pridanix.mirum.webview;

import pridanix.mirum.utils.ExtensibilityUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the class's @Singleton annotation;
    // the two keys name the instance and its members-only injection.
    super("pridanix.mirum.webview.DpsCordovaWebViewFactory", "members/pridanix.mirum.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("pridanix.mirum.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  /**
   * The executor goes into the constructor set and the extensibility utils into the members set,
   * mirroring how each one is injected.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    injectMembersBindings.add(extensibilityUtilsBinding);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    object._extensibilityUtils = extensibilityUtilsBinding.get();
  }
}
