/*
 * Dagger members injector for ArticlePurgeOperation. attach asks the linker for a FileUtils
 * binding and for the members binding of AbstractPurgeOperation, getDependencies reports both as
 * member dependencies, and injectMembers fills _fileUtils and then lets the supertype binding
 * inject inherited members. attach must run before injectMembers, since both bindings are null
 * until then.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link dagger.internal.Binding} for {@link ArticlePurgeOperation}
 */

public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation> implements MembersInjector<ArticlePurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;
    public ArticlePurgeOperation$$InjectAdapter()
    {
        // The null provide key means this binding only injects members into an existing instance,
        // and false marks it as not a singleton.
        super(null, "members/pridanix.mirum.operation.purge.ArticlePurgeOperation", false,
            ArticlePurgeOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker)
    {
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("pridanix.mirum.utils.FileUtils",
            ArticlePurgeOperation.class, getClass().getClassLoader());
        // The trailing false and true mean the superclass is not required to have injections and
        // is requested as a library binding.
        supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding(
            "members/pridanix.mirum.operation.purge.AbstractPurgeOperation",
            ArticlePurgeOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
        final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final ArticlePurgeOperation object)
    {
        object._fileUtils = _fileUtils.get();
        // Runs after the subclass field is set, so both this class's members and the superclass's
        // members are filled.
        supertype.injectMembers(object);
    }
}
