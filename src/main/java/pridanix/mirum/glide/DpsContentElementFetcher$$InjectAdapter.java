/*
 * Dagger members-injection binding for DpsContentElementFetcher. attach resolves the
 * DpsSafeKeyGenerator binding through the linker, and getDependencies reports it as a members
 * dependency. injectMembers writes its current value into the target's field. attach must run
 * before injectMembers, because the binding field stays null until then.
 */
package pridanix.mirum.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher>
        implements MembersInjector<DpsContentElementFetcher> {
    private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

    public DpsContentElementFetcher$$InjectAdapter() {
        // The null provides key and the false singleton flag make this adapter only fill fields of
        // instances built elsewhere; the fetcher's constructor requests that itself.
        super(null, "members/pridanix.mirum.glide.DpsContentElementFetcher", false,
                DpsContentElementFetcher.class);
    }

    @Override
    public void attach(Linker linker) {
        _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding(
                "pridanix.mirum.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_safeKeyGenerator);
    }

    @Override
    public void injectMembers(DpsContentElementFetcher object) {
        object._safeKeyGenerator = _safeKeyGenerator.get();
    }
}
