/*
 * Dagger members-injection binding for ArticleSharedResourcesDownloadOperationList. When linked it
 * requests the OperationFactory binding and the OperationList members binding, reports both as
 * dependencies, and on injection fills the package-private _operationFactory field before letting
 * the supertype binding inject inherited members. Instances are still built with their own
 * constructor, so the field stays null until injectMembers runs.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/pridanix.mirum.operation.article.ArticleSharedResourcesDownloadOperationList}.
 */
public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter extends Binding<ArticleSharedResourcesDownloadOperationList> implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationList> supertype;

    public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
        // The null provide key leaves only the members key, so this binding never constructs the
        // list; false marks it as not a singleton.
        super(null, "members/pridanix.mirum.operation.article.ArticleSharedResourcesDownloadOperationList", false, ArticleSharedResourcesDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
                "pridanix.mirum.operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader());
        supertype = (Binding<OperationList>) linker.requestBinding(
                "members/pridanix.mirum.operation.OperationList", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
        object._operationFactory = _operationFactory.get();
        // The subclass field is set first, then the OperationList members through the binding
        // requested under the members key in attach.
        supertype.injectMembers(object);
    }
}
