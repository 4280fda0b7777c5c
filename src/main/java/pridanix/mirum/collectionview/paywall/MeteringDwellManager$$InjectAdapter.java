/*
 * Dagger members-injection binding that fills the six @Inject fields of MeteringDwellManager
 * without ever constructing one. The Linker first calls attach, which looks up one binding per
 * field type; getDependencies then reports those bindings so they are linked before use;
 * injectMembers finally writes each binding's value into the matching field. The calls must come
 * in that order: before attach the binding fields are null, and injectMembers would throw a
 * NullPointerException. MeteringDwellManager's constructor reads _settingsService right after its
 * own inject(this) call, so that call must have filled the fields by then.
 */
package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<MeteringDwellManager>} implementation
 * that is optimized for fast member injection. This isn't a general-purpose
 * binding: it ignores constructor parameters and only injects fields and
 * methods.
 */
public final class MeteringDwellManager$$InjectAdapter
        extends Binding<MeteringDwellManager>
        implements MembersInjector<MeteringDwellManager> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ArticleEvents> _articleEvents;

    public MeteringDwellManager$$InjectAdapter() {
        // The null provide key means this binding can only inject an existing instance and never
        // creates one. The "members/" key names it as the members injector for the class, and
        // false marks it as not a singleton.
        super(null, "members/pridanix.mirum.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name. MeteringDwellManager.class is
        // passed as the requester so that link errors name it, and this adapter's class loader is
        // used to find adapters for the requested types.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pridanix.mirum.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("pridanix.mirum.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set and none into getBindings, because they are
        // only needed to fill fields and never as constructor arguments.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_articleEvents);
    }

    @Override
    public void injectMembers(MeteringDwellManager object) {
        // get() runs again on every injection, so whether two managers share an instance depends
        // on the scope of each requested binding.
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._articleEvents = _articleEvents.get();
    }
}
