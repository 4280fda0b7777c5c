/*
 * Dagger binding that builds and fills a PreflightModel. attach asks the Linker for a binding for
 * each of the seven collaborators, and getDependencies reports them so the graph can link them.
 * get creates the model with its no-argument constructor and hands it to injectMembers, which
 * copies each binding's value into the model's matching field. attach has to run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.utils.AmasParser;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injector class for PreflightModel
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel>
        implements
            MembersInjector<PreflightModel>,
            Provider<PreflightModel> {
    /**
     * Each of these seven bindings is set in attach and read only in injectMembers; none of them
     * feeds the constructor.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AmasParser> _amasParser;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() {
        // The first key serves get and the "members/" key serves injectMembers; true marks the
        // binding as a singleton, matching the @Singleton on PreflightModel, so the graph keeps
        // one instance.
        super(
                "pridanix.mirum.preflightview.PreflightModel", "members/pridanix.mirum.preflightview.PreflightModel", true,
                PreflightModel.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request uses the collaborator's fully qualified type name as its key and names
        // PreflightModel as the type that needs it.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "pridanix.mirum.utils.concurrent.BackgroundExecutor", PreflightModel.class,
                getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "pridanix.mirum.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>) linker.requestBinding(
                "pridanix.mirum.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "pridanix.mirum.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());

        _entityFactory = (Binding<EntityFactory>) linker.requestBinding(
                "pridanix.mirum.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());

        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
                "pridanix.mirum.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());

        _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "pridanix.mirum.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into the members-injection set and none into getBindings, because the
        // constructor takes no arguments and every dependency arrives through a field.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public PreflightModel get() {
        // The PreflightModel constructor also requests injection from the application graph and at
        // once uses _signalFactory and _entityFactory, so static injection must already have
        // filled _signalFactory before this runs.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightModel object) {
        // Plain assignment works because the target fields are package-private and this adapter
        // lives in the same package.
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._persistenceManager = _persistenceManager.get();
        object._preferencesService = _preferencesService.get();
    }
}
