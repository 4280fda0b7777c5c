/*
 * Lets the Dagger object graph build and inject RegistrationIntentService. attach resolves
 * SettingsService and the shared PushService binding, and getDependencies reports both for
 * linking. injectMembers then assigns them to the service's fields.
 */
package pridanix.mirum.push;

import pridanix.mirum.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService>
        implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
    private Binding<PushService> _pushService;
    private Binding<SettingsService> _settingsService;

    public RegistrationIntentService$$InjectAdapter() {
        // false marks the binding as not a singleton, so each get returns a new service instance.
        super("pridanix.mirum.push.RegistrationIntentService", "members/pridanix.mirum.push.RegistrationIntentService",
                false, RegistrationIntentService.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService",
                RegistrationIntentService.class, getClass().getClassLoader());
        // This is the singleton PushService binding, so the token set through it reaches the same
        // instance the listener service asks about opt-in.
        _pushService = (Binding<PushService>) linker.requestBinding("pridanix.mirum.push.PushService",
                RegistrationIntentService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pushService);
    }

    @Override
    public RegistrationIntentService get() {
        // The constructor already injects itself through the application graph, so injectMembers
        // assigns the same two fields again.
        RegistrationIntentService result = new RegistrationIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RegistrationIntentService object) {
        object._settingsService = _settingsService.get();
        object._pushService = _pushService.get();
    }
}
