/*
 * Lets the Dagger graph both construct and inject a SignOutOperation. attach resolves the
 * AuthenticationProvider binding and the Operation members binding, and getDependencies reports
 * both to the linker. get builds a new instance with the no-argument constructor and passes it
 * through injectMembers, which sets this class's field and then the superclass fields.
 */
package pridanix.mirum.operation;

import pridanix.mirum.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter for {@link SignOutOperation}
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignOutOperation$$InjectAdapter() {
        // Unlike the members-only adapters, this one passes a provide key, so SignOutOperation can
        // be requested directly from the graph; the false flag means each request gets a new
        // instance.
        super("pridanix.mirum.operation.SignOutOperation", "members/pridanix.mirum.operation.SignOutOperation", false, SignOutOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("pridanix.mirum.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOutOperation get() {
        SignOutOperation result = new SignOutOperation();
        // Injection runs before the instance is returned, so callers never see a null
        // _authenticationProvider.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOutOperation object) {
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }
}
