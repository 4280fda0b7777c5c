/*
 * Fills the two static fields of UriUtils from Dagger: attach() looks up the ExternalIntentHandler
 * and SharedResourceUtils bindings through the linker, and inject() copies their values into the
 * statics, so attach() must run before inject().
 */
package pridanix.mirum.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<pridanix.mirum.utils.ExternalIntentHandler> _externalIntentHandler;
  private Binding<pridanix.mirum.utils.SharedResourceUtils> _sharedResourceUtils;

  @Override
  public void attach(Linker linker) {
    _externalIntentHandler = (Binding<pridanix.mirum.utils.ExternalIntentHandler>) linker.requestBinding("pridanix.mirum.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<pridanix.mirum.utils.SharedResourceUtils>) linker.requestBinding("pridanix.mirum.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // UriUtils.handleUri reads these statics, and they stay null until inject() has run.
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
