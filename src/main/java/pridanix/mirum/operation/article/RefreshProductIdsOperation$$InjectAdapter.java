/*
 * Fills the injectable fields of an already constructed RefreshProductIdsOperation through
 * Dagger's linker. attach looks up a binding for SettingsService, HttpUtils and LoggingService by
 * their full class-name keys, plus the Operation members binding. getDependencies reports all four
 * so the linker resolves them before use. injectMembers reads a value from each service binding
 * into the matching field and then lets the Operation binding fill any inherited fields. attach
 * must run before injectMembers, because the binding fields are null until then.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from RefreshProductIdsOperation to its members.
 * This binding has members (@Inject fields) spanning multiple classes.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
    private Binding<SettingsService> _settingsService;
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<Operation> operationBinding;

    public RefreshProductIdsOperation$$InjectAdapter() {
        // The null provide key means instances are never built here; the operation's constructor
        // needs an Article, so only its fields are filled.
        super(null, "members/pridanix.mirum.operation.article.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>)linker.requestBinding("pridanix.mirum.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("pridanix.mirum.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("pridanix.mirum.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
        // The extra flags request the superclass members binding without requiring Operation to
        // declare injectable fields.
        operationBinding = (Binding<Operation>)linker.requestBinding("members/pridanix.mirum.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(operationBinding);
    }

    @Override
    public void injectMembers(RefreshProductIdsOperation object) {
        // The operation's own fields are set before the superclass binding runs.
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
        operationBinding.injectMembers(object);
    }
}
