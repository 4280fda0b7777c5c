/*
 * Dagger members-injection adapter for CollectionDownloadManager. attach() looks up bindings for
 * the three injected fields and for the AbstractEntityDownloadManager members, and
 * getDependencies() reports them. injectMembers() fills the fields and then delegates to the
 * supertype binding. attach() must run before injectMembers(), because the binding fields stay
 * null until then.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager>
implements MembersInjector<CollectionDownloadManager> {
private Binding<OperationFactory> _operationFactory;
private Binding<ThreadUtils> _threadUtils;
private Binding<BackgroundExecutor> _executor;
private Binding<AbstractEntityDownloadManager> supertype;

public CollectionDownloadManager$$InjectAdapter() {
// Passes no provide key, only a members key, so this binding fills the fields of an instance built
// elsewhere, as CollectionDownloadManager's constructor does when it calls inject(this).
super(null, "members/pridanix.mirum.operation.article.CollectionDownloadManager", false, CollectionDownloadManager.class);
}

@Override
public void attach(Linker linker) {
_operationFactory = (Binding<OperationFactory>)linker.requestBinding("pridanix.mirum.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
_executor = (Binding<BackgroundExecutor>)linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
// Requested with the superclass's members key so that the fields AbstractEntityDownloadManager
// declares are filled as well.
supertype = (Binding<AbstractEntityDownloadManager>)linker.requestBinding("members/pridanix.mirum.operation.article.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
}

@Override
public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
injectMembersBindings.add(_operationFactory);
injectMembersBindings.add(_threadUtils);
injectMembersBindings.add(_executor);
injectMembersBindings.add(supertype);
}

@Override
public void injectMembers(CollectionDownloadManager object) {
object._operationFactory = _operationFactory.get();
object._threadUtils = _threadUtils.get();
object._executor = _executor.get();
// Runs after this class's own fields are set, so the superclass's injected fields are filled last.
supertype.injectMembers(object);
}

}
