/*
 * Lets Dagger fill the eleven `@Inject` fields of `CardView`, which receives them when its
 * constructor hands itself to the application graph. The constructor registers this binding under
 * the members key for `CardView`. `attach` asks the `Linker` for one binding per dependency, keyed
 * by the dependency's fully qualified class name. `getDependencies` reports those bindings so the
 * linker can resolve them first. `injectMembers` then reads an instance from each binding into the
 * matching package-private field. `attach` must run before `injectMembers`; until then every
 * binding field is null and injection fails with a `NullPointerException`.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.operation.prefetch.PrefetchManager;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.FontUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link dagger.internal.Binding} injection adapter for {@link dagger.MembersInjector} for class {@link CardView}.
 */
public final class CardView$$InjectAdapter extends Binding<CardView> implements MembersInjector<CardView>
{
    /**
     * One binding per injected field of `CardView`; each stays null until `attach` assigns it, and
     * `getDependencies` and `injectMembers` read all eleven.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<FontUtils> _fontUtils;
    private Binding<PrefetchManager> _prefetchManager;
    private Binding<ApplicationDownloadManager> _downloadManager;
    private Binding<DeviceUtils> _deviceUtils;

    /**
     * Passes no provide key, only a members key, so this binding can inject an existing `CardView`
     * but not create one.
     */
    public CardView$$InjectAdapter()
    {
        // The members key string must match the key the graph uses for `CardView` members
        // injection; `false` marks it as not a singleton, and `CardView.class` is recorded as the
        // class requiring the binding.
        super(null, "members/pridanix.mirum.browseview.view.CardView", false, CardView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker)
    {
        // Each key is the plain class name of the field's type, so it must equal the key under
        // which a module provides that type; a mismatch leaves the dependency unresolved when the
        // graph is linked. `CardView.class` names the requester for the linker, and this class's
        // loader is used for the lookup.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", CardView.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pridanix.mirum.utils.PreferencesService", CardView.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", CardView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", CardView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", CardView.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("pridanix.mirum.analytics.ArticleEvents", CardView.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("pridanix.mirum.analytics.BannerEvents", CardView.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("pridanix.mirum.utils.FontUtils", CardView.class, getClass().getClassLoader());
        _prefetchManager = (Binding<PrefetchManager>) linker.requestBinding("pridanix.mirum.operation.prefetch.PrefetchManager", CardView.class, getClass().getClassLoader());
        _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("pridanix.mirum.operation.article.ApplicationDownloadManager", CardView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", CardView.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All eleven go into `injectMembersBindings` and none into `getBindings`, because they are
        // only needed to fill fields of an object that already exists.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_bannerEvents);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(_prefetchManager);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_deviceUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(CardView object)
    {
        // Each `get()` asks the bound provider for an instance, so whether a field receives a
        // shared object or a fresh one depends on how that type is provided in the graph.
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
        object._collectionEvents = _collectionEvents.get();
        object._articleEvents = _articleEvents.get();
        object._bannerEvents = _bannerEvents.get();
        object._fontUtils = _fontUtils.get();
        object._prefetchManager = _prefetchManager.get();
        object._downloadManager = _downloadManager.get();
        object._deviceUtils = _deviceUtils.get();
    }
}
