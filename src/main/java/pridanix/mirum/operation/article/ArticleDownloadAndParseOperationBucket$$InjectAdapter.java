/*
 * Wires Dagger members injection for ArticleDownloadAndParseOperationBucket objects that already
 * exist. attach requests the OperationFactory binding by type and the members binding of the
 * OperationBucket supertype; getDependencies reports both as members-injection dependencies.
 * injectMembers sets the factory field and then passes the same object to the supertype binding so
 * inherited fields are filled. attach must come first, because both binding fields are null until
 * it runs.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link MembersInjector} implementation that injects the members of
 * instances of {@link ArticleDownloadAndParseOperationBucket}.
 */
public final class ArticleDownloadAndParseOperationBucket$$InjectAdapter extends Binding<ArticleDownloadAndParseOperationBucket>
    implements MembersInjector<ArticleDownloadAndParseOperationBucket> {

    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationBucket> supertype;

    public ArticleDownloadAndParseOperationBucket$$InjectAdapter() {
        // A null provide key with a "members/" key makes this a binding that injects fields into
        // existing objects and creates none.
        super(null, "members/pridanix.mirum.operation.article.ArticleDownloadAndParseOperationBucket",
                false, ArticleDownloadAndParseOperationBucket.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pridanix.mirum.operation.OperationFactory",
                ArticleDownloadAndParseOperationBucket.class,
                getClass().getClassLoader());
        // The supertype is requested by members key, so its inherited fields are injected into
        // this same object.
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/pridanix.mirum.operation.OperationBucket",
                ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleDownloadAndParseOperationBucket object) {
        // The factory is set before supertype injection; both must be done before getItems'
        // operations are submitted.
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }
}
