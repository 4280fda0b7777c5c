/*
 * Connects the injected fields of ImagePanOverlayView to Dagger's runtime binding graph. attach
 * looks up the ViewFactory and RendererFactory bindings by their fully qualified keys.
 * getDependencies reports both as members-injection dependencies. injectMembers then copies an
 * instance from each binding into the view's fields, so attach must run first or both bindings are
 * still null.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ViewFactory> _viewFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // A null provide key with a members key means this adapter only fills fields of an existing
    // object and never constructs one; false marks it as not a singleton.
    super(null, "members/pridanix.mirum.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ViewFactory", ImagePanOverlayView.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("pridanix.mirum.content.RendererFactory", ImagePanOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // Each get() asks the linked binding for an instance at the moment of injection.
    object._viewFactory = _viewFactory.get();
    object._rendererFactory = _rendererFactory.get();
  }

}
