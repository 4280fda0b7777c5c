/*
 * Dagger members injector for CollectionPurgeOperation. attach requests a FileUtils binding and
 * the AbstractPurgeOperation members binding from the linker, getDependencies lists both as member
 * dependencies, and injectMembers sets _fileUtils before handing the object to the supertype
 * binding. Both bindings are null until attach has run, so it has to come first.
 */
package pridanix.mirum.operation.purge;

import pridanix.mirum.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link dagger.internal.Binding} for {@link CollectionPurgeOperation}
 */

public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;
    public CollectionPurgeOperation$$InjectAdapter()
    {
        // The null provide key makes this a members-only binding, and false makes it not a
        // singleton.
        super(null, "members/pridanix.mirum.operation.purge.CollectionPurgeOperation", false,
            CollectionPurgeOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker)
    {
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("pridanix.mirum.utils.FileUtils",
            CollectionPurgeOperation.class, getClass().getClassLoader());
        // false says the superclass need not have injectable members, and true requests it as a
        // library binding.
        supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding(
            "members/pridanix.mirum.operation.purge.AbstractPurgeOperation",
            CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
        final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final CollectionPurgeOperation object)
    {
        object._fileUtils = _fileUtils.get();
        // Called after the subclass field is set, so inherited members are injected as well.
        supertype.injectMembers(object);
    }
}
