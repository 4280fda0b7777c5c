/*
 * Dagger binding that both constructs and injects the singleton RendererFactory. attach resolves
 * five bindings. getDependencies lists the BackgroundExecutor as a dependency of get, because the
 * constructor takes it, and the other four as members-injection dependencies. get builds the
 * factory with the executor and then sets the four injected fields through injectMembers, which
 * the container can also call on its own for an instance created elsewhere.
 */
package pridanix.mirum.content;

import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.pdf.PdfManager;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} annotated constructor, which is
 * also Singleton annotated, on pridanix.mirum.content.RendererFactory.
 *
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<PdfManager> _pdfManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;

    public RendererFactory$$InjectAdapter() {
        // Unlike the members-only adapters, this one has a provide key and its singleton flag is
        // true, so the container can build the factory and keeps a single instance.
        super("pridanix.mirum.content.RendererFactory", "members/pridanix.mirum.content.RendererFactory", true, RendererFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("pridanix.mirum.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pridanix.mirum.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("pridanix.mirum.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the executor is needed to construct the factory; the other four are needed only
        // once the fields are injected.
        getBindings.add(_executor);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public RendererFactory get() {
        // Construction comes before field injection, so the four injected fields are still null
        // while the RendererFactory constructor runs.
        RendererFactory result = new RendererFactory(_executor.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RendererFactory object) {
        object._pdfManager = _pdfManager.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
