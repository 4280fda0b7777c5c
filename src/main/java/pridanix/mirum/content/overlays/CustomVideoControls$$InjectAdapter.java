/*
 * Dagger member-injection binding for CustomVideoControls. attach asks the Linker for the
 * SignalFactory and ViewFactory bindings by their keys. getDependencies reports both as
 * member-injection dependencies. injectMembers copies each binding's value into the target's
 * fields. attach must run before injectMembers, because the two binding fields are null until it
 * does.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public CustomVideoControls$$InjectAdapter() {
    // No provide key is passed, so this binding can only inject members into an existing instance
    // and never constructs one; the false flag makes it non-singleton.
    super(null, "members/pridanix.mirum.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", CustomVideoControls.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ViewFactory", CustomVideoControls.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_viewFactory);
  }
  @Override public void injectMembers(CustomVideoControls object) {
    // Direct field writes mean the target fields must stay non-private and in this package.
    object._signalFactory = _signalFactory.get();
    object._viewFactory = _viewFactory.get();
  }
}
