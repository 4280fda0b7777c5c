/*
 * Fills the injectable fields of an already constructed ManifestXmlParseOperation through Dagger's
 * linker. attach must run first, since both binding fields stay null until the linker supplies
 * them. injectMembers sets the PurgeManager field and then passes the object to the Operation
 * members binding for any inherited fields.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from ManifestXmlParseOperation to its members.
 * This binding has members (@Inject fields) spanning multiple classes.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> operationBinding;

    public ManifestXmlParseOperation$$InjectAdapter() {
        // The null provide key means this binding never builds instances; it only fills the fields
        // of operations created elsewhere through their constructor.
        super(null, "members/pridanix.mirum.operation.article.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>)linker.requestBinding("pridanix.mirum.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
        // The extra flags request the Operation members binding without requiring Operation itself
        // to have injectable fields.
        operationBinding = (Binding<Operation>)linker.requestBinding("members/pridanix.mirum.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are reported as members-injection dependencies so the linker resolves them
        // before injectMembers runs; getBindings gets nothing because no constructor is injected.
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(operationBinding);
    }

    @Override
    public void injectMembers(ManifestXmlParseOperation object) {
        object._purgeManager = _purgeManager.get();
        operationBinding.injectMembers(object);
    }
}
