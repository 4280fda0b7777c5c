/*
 * Dagger provider that builds DpsGestureDetector through its @Inject constructor, passing the
 * linked Context and DpsGestureListener. attach must run before get.
 */
package pridanix.mirum.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // DpsGestureDetector, so one detector is shared.
    super("pridanix.mirum.collectionview.gesture.DpsGestureDetector", "members/pridanix.mirum.collectionview.gesture.DpsGestureDetector", true, pridanix.mirum.collectionview.gesture.DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", pridanix.mirum.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("pridanix.mirum.collectionview.gesture.DpsGestureListener", pridanix.mirum.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings because they are constructor arguments resolved through get() when
    // the detector is built.
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }

}
