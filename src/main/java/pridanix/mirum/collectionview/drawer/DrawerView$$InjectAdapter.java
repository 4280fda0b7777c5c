/*
 * Dagger members injector that fills DrawerView's five @Inject fields. Linking calls attach first,
 * which looks up each dependency's Binding by its fully qualified key. getDependencies then
 * reports them so the graph can validate and link them. injectMembers copies each binding's
 * current instance into the matching field. attach must run before injectMembers, since until then
 * every Binding field is null.
 */
package pridanix.mirum.collectionview.drawer;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;

  /**
   * A null provide key means this binding only injects members into an existing DrawerView and
   * never constructs one. false marks it as not a singleton.
   */
  public DrawerView$$InjectAdapter() {
    super(null, "members/pridanix.mirum.collectionview.drawer.DrawerView", false, pridanix.mirum.collectionview.drawer.DrawerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the type's name and records DrawerView as the requester, so a
    // missing binding can be reported against it.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", pridanix.mirum.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", pridanix.mirum.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", pridanix.mirum.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", pridanix.mirum.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("pridanix.mirum.auth.AuthenticationModel", pridanix.mirum.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into the members-injection set, not getBindings, because they feed fields
    // rather than constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
  }

  @Override
  public void injectMembers(pridanix.mirum.collectionview.drawer.DrawerView object) {
    // Direct assignment works because DrawerView's injected fields are package-private and this
    // class is in the same package.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
  }

}
