/*
 * Dagger members-injection binding for ArticleUpdateAndDownloadOperationList. When linked it
 * requests bindings for ArticleViewUtils, OperationFactory and the OperationList members, lists
 * all three as member-injection dependencies, and on injection assigns the two package-private
 * fields before the supertype binding injects inherited members. The list is constructed
 * elsewhere, so both fields stay null until injectMembers is called.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/pridanix.mirum.operation.article.ArticleUpdateAndDownloadOperationList}.
 */
public final class ArticleUpdateAndDownloadOperationList$$InjectAdapter extends Binding<ArticleUpdateAndDownloadOperationList> implements MembersInjector<ArticleUpdateAndDownloadOperationList> {
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationList> supertype;

    public ArticleUpdateAndDownloadOperationList$$InjectAdapter() {
        // A null provide key with a members key means this binding only injects fields into
        // existing instances; false marks it as not a singleton.
        super(null, "members/pridanix.mirum.operation.article.ArticleUpdateAndDownloadOperationList", false, ArticleUpdateAndDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the dependency type; the third request uses the
        // OperationList members key so inherited injected fields are covered as well.
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding(
                "pridanix.mirum.collectionview.controller.ArticleViewUtils", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
                "pridanix.mirum.operation.OperationFactory", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        supertype = (Binding<OperationList>) linker.requestBinding(
                "members/pridanix.mirum.operation.OperationList", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleUpdateAndDownloadOperationList object) {
        // Both subclass fields are set before the supertype members binding runs, each taking
        // whatever its linked binding provides.
        object._articleViewUtils = _articleViewUtils.get();
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }
}
