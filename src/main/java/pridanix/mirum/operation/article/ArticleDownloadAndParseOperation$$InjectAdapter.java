/*
 * Wires Dagger dependency injection into an ArticleDownloadAndParseOperation that has already been
 * constructed. attach asks the Linker for two bindings: one for the BackgroundExecutor and one for
 * the members of the AbstractArticleDownloadOperation supertype. getDependencies reports both as
 * members-injection dependencies. injectMembers then fills the executor field and passes the same
 * object to the supertype binding. attach must run before getDependencies or injectMembers,
 * because both binding fields are null until then.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link MembersInjector} implementation that injects the members of
 * instances of {@link ArticleDownloadAndParseOperation}.
 */
public final class ArticleDownloadAndParseOperation$$InjectAdapter extends Binding<ArticleDownloadAndParseOperation>
    implements MembersInjector<ArticleDownloadAndParseOperation> {

    private Binding<BackgroundExecutor> _executor;
    private Binding<AbstractArticleDownloadOperation> supertype;

    public ArticleDownloadAndParseOperation$$InjectAdapter() {
        // The provide key is null and only a "members/" key is given, so this binding injects
        // fields into existing objects and never creates instances itself.
        super(null, "members/pridanix.mirum.operation.article.ArticleDownloadAndParseOperation",
                false, ArticleDownloadAndParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        // The executor is looked up by its plain type key and resolved with this adapter's class
        // loader.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor",
                ArticleDownloadAndParseOperation.class,
                getClass().getClassLoader());
        // The supertype is requested by its "members/" key, so its binding fills inherited fields
        // on the same object rather than supplying a new one.
        supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding("members/pridanix.mirum.operation.article.AbstractArticleDownloadOperation",
                ArticleDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleDownloadAndParseOperation object) {
        // The subclass field is set first, then the object goes to the supertype binding, so
        // inherited fields are injected on the same instance.
        object._executor = _executor.get();
        supertype.injectMembers(object);
    }

}
