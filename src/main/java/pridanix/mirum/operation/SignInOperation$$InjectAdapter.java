/*
 * Injects the AuthenticationProvider into a SignInOperation built elsewhere with a username and
 * password. attach resolves that binding and the Operation members binding, getDependencies lists
 * both for the linker, and injectMembers assigns the field before delegating to the superclass
 * binding. The two bindings stay null until attach runs.
 */
package pridanix.mirum.operation;

import pridanix.mirum.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for {@link SignInOperation}
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignInOperation$$InjectAdapter() {
        super(null, "members/pridanix.mirum.operation.SignInOperation", false, SignInOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("pridanix.mirum.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
        // The false argument lets the Operation members binding resolve even if Operation has no
        // injected fields of its own.
        supertype = (Binding<Operation>) linker.requestBinding("members/pridanix.mirum.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SignInOperation object) {
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }
}
