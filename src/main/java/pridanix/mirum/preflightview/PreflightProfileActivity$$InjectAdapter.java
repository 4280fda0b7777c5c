/*
 * Dagger binding for PreflightProfileActivity. get constructs the activity, and injectMembers sets
 * its DeviceUtils and PinManager fields, then delegates to the DpsActivity members binding so
 * fields declared in the superclass are filled too. The false constructor flag means no single
 * shared instance is kept, and attach must run first.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency decorator class for PreflightProfileActivity
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    super("pridanix.mirum.preflightview.PreflightProfileActivity", "members/pridanix.mirum.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("pridanix.mirum.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // A "members/" key asks only for field injection of DpsActivity, not for a way to construct
    // one.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/pridanix.mirum.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are injected after the subclass's own; getDependencies lists this
    // supertype binding alongside the two field bindings so it gets linked as well.
    supertype.injectMembers(object);
  }

}
