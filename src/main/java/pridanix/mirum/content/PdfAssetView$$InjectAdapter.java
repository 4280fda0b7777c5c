/*
 * Dagger binding that fills the injected members of a PdfAssetView that something else has already
 * constructed. The linker first calls attach, which resolves the binding for PreferencesService
 * and the members-only binding for AssetView. getDependencies reports both as members-injection
 * dependencies. injectMembers then sets the view's preferences field and passes the same object to
 * the AssetView binding, so the fields the superclass injects are filled as well.
 */
package pridanix.mirum.content;

import pridanix.mirum.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated members on pridanix.mirum.content.PdfAssetView.  Note that this
 * binding does not support constructor bindings.
 *
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView>
    implements MembersInjector<PdfAssetView> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<AssetView> _assetViewBinding;

    public PdfAssetView$$InjectAdapter() {
        // The null provide key and the false singleton flag mean this binding can only inject
        // members and never creates a PdfAssetView itself.
        super(null, "members/pridanix.mirum.content.PdfAssetView", false, PdfAssetView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
        // The "members/" key asks for AssetView's field-injection binding rather than a provider,
        // which is what injectMembers delegates to for the superclass fields.
        _assetViewBinding = (Binding<AssetView>) linker.requestBinding("members/pridanix.mirum.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_assetViewBinding);
    }

    @Override
    public void injectMembers(PdfAssetView object) {
        object._preferencesService = _preferencesService.get();
        // This delegation fills every injected field declared on AssetView; dropping it would
        // leave those fields null on a PdfAssetView.
        _assetViewBinding.injectMembers(object);
    }

}
