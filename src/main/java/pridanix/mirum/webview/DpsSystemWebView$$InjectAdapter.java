/*
 * Lets the dependency-injection graph fill the injected fields of DpsSystemWebView without
 * constructing it, since it only injects members into an existing instance. The linker calls
 * attach first to resolve one binding per service plus one for the SystemWebView superclass
 * members. getDependencies then reports all seven as members-injection dependencies. injectMembers
 * assigns the six fields from those bindings and then lets the superclass binding inject its own
 * members, so attach must have run before any injection.
 */
package pridanix.mirum.webview;

import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A manifest of {@code @Inject}ed constructors, fields and methods.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<WebViewUtils> _webViewUtils;
    /**
     * Binding for the members of the SystemWebView superclass; injectMembers passes each instance
     * on to it after setting this class's own fields.
     */
    private Binding<SystemWebView> supertype;

    /**
     * Creates a binding for {@code @Inject} fields and methods.
     */
    public DpsSystemWebView$$InjectAdapter() {
        // The provide key is null and only a members key is given, so this binding can inject into
        // an existing object but cannot create one; false marks it as not a singleton.
        super(null, "members/pridanix.mirum.webview.DpsSystemWebView", false, DpsSystemWebView.class);
    }

    /**
     * Links the bindings used to inject this type.
     */
    @Override
    public void attach(Linker linker) {
        // Each lookup key is the fully qualified type name, and DpsSystemWebView is recorded as
        // the type that requires it.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pridanix.mirum.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
        _centralGestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("pridanix.mirum.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pridanix.mirum.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("pridanix.mirum.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader());
        // The "members/" prefix asks for members injection rather than a provided instance, and
        // the two flags let linking succeed even if SystemWebView declares no injectable members.
        supertype = (Binding<SystemWebView>)linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the dependencies of this type to {@code getBindings} and
     * {@code injectMembersBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because
        // nothing here is constructor-injected.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @Inject} fields and methods in {@code object}, and
     * its superclasses.
     */
    @Override
    public void injectMembers(DpsSystemWebView object) {
        // Each get() goes through the binding resolved in attach, so calling this before attach
        // would throw a NullPointerException.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._webViewUtils = _webViewUtils.get();
        // Runs after the subclass fields are set, so the superclass members are injected last.
        supertype.injectMembers(object);
    }

}
