/*
 * Fills the three injected instance fields of a PreflightPublication that already exists; the
 * adapter cannot build instances, since it has no provide key and does not implement Provider. The
 * linker calls attach to resolve the EntityFactory, NetworkExecutor and SettingsService bindings,
 * getDependencies reports them as members-injection dependencies, and injectMembers copies each
 * binding's value into the matching field, so attach must run first.
 */
package pridanix.mirum.model.preflight;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightPublication$$InjectAdapter
        extends Binding<PreflightPublication>
        implements MembersInjector<PreflightPublication> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<NetworkExecutor> _netExecutor;
    private Binding<SettingsService> _settingsService;

    public PreflightPublication$$InjectAdapter() {
        // A null provide key registers only the members key, so the graph can inject into
        // PreflightPublication objects made elsewhere but never supplies one itself.
        super(null, "members/pridanix.mirum.model.preflight.PreflightPublication", false, PreflightPublication.class);
    }

    @Override public void attach(Linker linker) {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pridanix.mirum.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
        _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_netExecutor);
        injectMembersBindings.add(_settingsService);
    }

    @Override public void injectMembers(PreflightPublication object) {
        object._entityFactory = _entityFactory.get();
        object._netExecutor = _netExecutor.get();
        object._settingsService = _settingsService.get();
    }

}
