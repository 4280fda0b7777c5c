/*
 * Dagger members-injection binding for DpsAbstractWebView. attach asks the linker for one binding
 * per dependency, getDependencies reports those bindings, and injectMembers copies each binding's
 * instance into the matching protected field of the view. attach must run before injectMembers,
 * because until then every binding field is null.
 */
package pridanix.mirum.webview;

import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Resolves SignalFactory, BackgroundExecutor, NetworkUtils, ThreadUtils, and DpsCordovaWebViewFactory.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView>
{
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ThreadUtils> _threadUtils;

    public DpsAbstractWebView$$InjectAdapter()
    {
        // The provide key is null, so this binding only fills members of an existing instance. The
        // second argument is the members key naming the target class, false marks it
        // non-singleton, and the class is recorded as the requester.
        super(null, "members/pridanix.mirum.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each key is the dependency's fully qualified class name, DpsAbstractWebView is passed as
        // the requester, and the casts to the typed bindings are unchecked.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pridanix.mirum.signal.SignalFactory",
                DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor",
                DpsAbstractWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pridanix.mirum.utils.NetworkUtils", DpsAbstractWebView.class,
                getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", DpsAbstractWebView.class,
                getClass().getClassLoader());
        _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>)linker.requestBinding(
                "pridanix.mirum.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All five are reported as members-injection dependencies, and getBindings is left
        // untouched.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_dpsCordovaWebViewFactory);
    }

    @Override
    public void injectMembers(DpsAbstractWebView object)
    {
        // DpsAbstractWebView's constructor injects itself through the application graph before it
        // assigns its own final fields, so these services are already set when the rest of the
        // constructor runs.
        object._signalFactory = _signalFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
    }
}
