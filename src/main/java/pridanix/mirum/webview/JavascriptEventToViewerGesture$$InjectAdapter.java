/*
 * Injects the single DpsGestureDetector field of JavascriptEventToViewerGesture through Dagger.
 * attach resolves the detector binding from the Linker, getDependencies reports it, and
 * injectMembers assigns its value when the handler's constructor injects itself via the
 * application graph.
 */
package pridanix.mirum.webview;

import pridanix.mirum.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    super(null, "members/pridanix.mirum.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("pridanix.mirum.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // Unconsumed web touches are routed to this detector, so it must be set before any JS event
    // arrives.
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
