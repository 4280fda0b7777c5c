/*
 * Dagger binding that builds ApplicationDownloadManager through constructor injection. The linker
 * must call attach first, which resolves bindings for ThreadUtils, PinManager and PrefetchManager
 * by their key strings. getDependencies then reports those three bindings so the graph can link
 * them. get then builds a manager from their values.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.operation.prefetch.PrefetchManager;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager>
        implements Provider<ApplicationDownloadManager> {
    private Binding<ThreadUtils> threadUtils;
    private Binding<PinManager> pinManager;
    private Binding<PrefetchManager> prefetchManager;

    public ApplicationDownloadManager$$InjectAdapter() {
        // The first key serves get, the second is the members-injection key, and
        // ApplicationDownloadManager.class is recorded as the requiring type.
        super("pridanix.mirum.operation.article.ApplicationDownloadManager",
                "members/pridanix.mirum.operation.article.ApplicationDownloadManager", true,
                ApplicationDownloadManager.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "pridanix.mirum.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class,
                getClass().getClassLoader());
        pinManager = (Binding<PinManager>) linker
                .requestBinding("pridanix.mirum.collectionview.pinning.PinManager",
                        ApplicationDownloadManager.class, getClass().getClassLoader());
        prefetchManager = (Binding<PrefetchManager>) linker
                .requestBinding("pridanix.mirum.operation.prefetch.PrefetchManager",
                        ApplicationDownloadManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        // Only constructor dependencies are reported; injectMembersBindings is left untouched
        // because the class has no injected fields.
        getBindings.add(threadUtils);
        getBindings.add(pinManager);
        getBindings.add(prefetchManager);

    }

    @Override
    public ApplicationDownloadManager get() {
        // The three fields stay null until attach runs, and each call constructs a new instance.
        ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(),
                pinManager.get(), prefetchManager.get());


        return result;
    }
}
