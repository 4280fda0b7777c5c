/*
 * Injects the ExternalIntentHandler and ThreadUtils fields of DpsWebViewJavascriptInterface
 * through Dagger. attach resolves both bindings through the Linker, getDependencies reports them
 * for graph validation, and injectMembers copies each binding's value into the target's
 * package-visible fields, so attach must run before injectMembers.
 */
package pridanix.mirum.webview;

import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // A null provide key means this binding only injects members of an existing instance and never
    // constructs one; false marks it as not a singleton.
    super(null, "members/pridanix.mirum.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("pridanix.mirum.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // Throws NullPointerException if attach has not run, because both binding fields are still
    // null.
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }
}
