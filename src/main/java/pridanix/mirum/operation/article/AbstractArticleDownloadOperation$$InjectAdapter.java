/*
 * Injects the LoggingService field of an AbstractArticleDownloadOperation subclass instance and
 * then the fields declared by FileListDownloadOperation. The graph never constructs these objects.
 * attach resolves the two bindings, getDependencies reports them to the linker, and injectMembers
 * uses them in that order.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for {@link AbstractArticleDownloadOperation}
 */
public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
    private Binding<LoggingService> _loggingService;
    private Binding<FileListDownloadOperation> supertype;

    public AbstractArticleDownloadOperation$$InjectAdapter() {
        super(null, "members/pridanix.mirum.operation.article.AbstractArticleDownloadOperation", false, AbstractArticleDownloadOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>)linker.requestBinding("pridanix.mirum.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
        // The superclass members binding is keyed on FileListDownloadOperation, so injection
        // follows the class hierarchy one level at a time.
        supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/pridanix.mirum.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(AbstractArticleDownloadOperation object) {
        object._loggingService = _loggingService.get();
        // The superclass binding receives the same object after _loggingService is set, so
        // inherited injected fields are filled too.
        supertype.injectMembers(object);
    }
}
