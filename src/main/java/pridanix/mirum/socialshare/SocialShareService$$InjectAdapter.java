/*
 * Supplies SocialShareService instances to the dependency graph through field injection. attach
 * resolves the bindings for the two injected fields, and getDependencies reports them as
 * members-injection dependencies. get builds the object with its no-argument constructor, then
 * fills its fields through injectMembers.
 */
package pridanix.mirum.socialshare;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ArticleEvents> _articleEvents;

  public SocialShareService$$InjectAdapter() {
    // The two keys name the type for provision and for members injection. The true flag marks the
    // binding as singleton, matching the annotation on the class.
    super("pridanix.mirum.socialshare.SocialShareService", "members/pridanix.mirum.socialshare.SocialShareService", true, SocialShareService.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pridanix.mirum.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("pridanix.mirum.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_articleEvents);
  }

  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
    object._articleEvents = _articleEvents.get();
  }

}
