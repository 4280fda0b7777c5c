/*
 * Lets the Dagger object graph build MasterAccount instances and fill their injected
 * BackgroundExecutor field. The linker calls attach to resolve that binding, get builds the object
 * with the no-argument constructor and then calls injectMembers, and attach must run before
 * either.
 */
package pridanix.mirum.model.preflight;

import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MasterAccount$$InjectAdapter
        extends Binding<MasterAccount>
        implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
    private Binding<BackgroundExecutor> _executor;

    public MasterAccount$$InjectAdapter() {
        // The provide key lets the graph supply MasterAccount itself, and false marks it as no
        // singleton, so each get returns a new instance.
        super("pridanix.mirum.model.preflight.MasterAccount", "members/pridanix.mirum.model.preflight.MasterAccount", false, MasterAccount.class);
    }

    @Override public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
    }

    @Override public MasterAccount get() {
        MasterAccount result = new MasterAccount();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(MasterAccount object) {
        object._executor = _executor.get();
    }

}
