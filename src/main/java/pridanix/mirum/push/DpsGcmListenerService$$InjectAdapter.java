/*
 * Lets the Dagger object graph build and fill in DpsGcmListenerService. attach looks up the
 * PushService binding and the members binding of GcmListenerService, and getDependencies reports
 * both so the graph links them. injectMembers sets the service's _pushService field and then hands
 * the object on to the supertype binding.
 */
package pridanix.mirum.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService>
        implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService> {
    private Binding<PushService> _pushService;
    private Binding<GcmListenerService> supertype;

    public DpsGcmListenerService$$InjectAdapter() {
        // The second key, with its "members/" prefix, is the key used for field injection. false
        // marks the binding as not a singleton, so each get returns a new service.
        super("pridanix.mirum.push.DpsGcmListenerService", "members/pridanix.mirum.push.DpsGcmListenerService", false,
                DpsGcmListenerService.class);
    }

    @Override
    public void attach(Linker linker) {
        _pushService = (Binding<PushService>) linker.requestBinding("pridanix.mirum.push.PushService",
                DpsGcmListenerService.class, getClass().getClassLoader());
        supertype = (Binding<GcmListenerService>) linker.requestBinding(
                "members/com.google.android.gms.gcm.GcmListenerService",
                DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DpsGcmListenerService get() {
        // The no-argument constructor already injects itself through the application graph, so
        // injectMembers assigns _pushService a second time.
        DpsGcmListenerService result = new DpsGcmListenerService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsGcmListenerService object) {
        object._pushService = _pushService.get();
        supertype.injectMembers(object);
    }
}
