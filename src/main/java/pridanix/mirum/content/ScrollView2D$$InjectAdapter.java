/*
 * Dagger members-only binding that fills the three injected fields of a ScrollView2D that has
 * already been constructed. attach resolves bindings for ThreadUtils, DpsGestureDetector and
 * ScrollerFactory, and getDependencies reports all three as members-injection dependencies.
 * injectMembers assigns each field from its binding. No superclass binding is requested, so only
 * these three fields are set.
 */
package pridanix.mirum.content;

import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated members on pridanix.mirum.content.ScrollView2D.  Note that this
 * binding does not support constructor bindings.
 *
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D>
    implements MembersInjector<ScrollView2D> {
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<ScrollerFactory> _scrollerFactory;
    private Binding<ThreadUtils> _threadUtils;

    public ScrollView2D$$InjectAdapter() {
        // The null provide key means the container cannot create a ScrollView2D through this
        // binding, and the false flag marks it as not a singleton.
        super(null, "members/pridanix.mirum.content.ScrollView2D", false, ScrollView2D.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The linker resolves each key lazily; the fields stay null until attach has run, so
        // injectMembers needs attach to have run first.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("pridanix.mirum.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
        _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("pridanix.mirum.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are members-injection dependencies because none is needed to construct the
        // view.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_scrollerFactory);
    }

    @Override
    public void injectMembers(ScrollView2D object) {
        // Each get call asks the bound provider for an instance, which may or may not be shared
        // depending on how that binding is scoped.
        object._threadUtils = _threadUtils.get();
        object._gestureDetector = _gestureDetector.get();
        object._scrollerFactory = _scrollerFactory.get();
    }

}
