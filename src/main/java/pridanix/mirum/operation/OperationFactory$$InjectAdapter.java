/*
 * Builds and fills OperationFactory instances for a Dagger 1 object graph. The linker first calls
 * attach, which looks up one binding per injected field using that field's type name as the key.
 * getDependencies then reports all seventeen as members-injection dependencies. At run time get
 * creates the object with its no-argument constructor and hands it to injectMembers, which copies
 * each binding's value straight into the matching field. Calls must come in the order attach, then
 * get or injectMembers, because every binding field stays null until attach has run.
 */
package pridanix.mirum.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor and its members. In addition to invoking
 * the constructor, this also invokes the member injectors.
 */
@SuppressWarnings("unchecked")
public final class OperationFactory$$InjectAdapter extends Binding<pridanix.mirum.operation.OperationFactory> implements MembersInjector<pridanix.mirum.operation.OperationFactory>, Provider<pridanix.mirum.operation.OperationFactory> {
  private Binding<dagger.ObjectGraph> _applicationGraph;
  private Binding<pridanix.mirum.downloadmanager.DpsDownloadManager> _downloadManager;
  private Binding<pridanix.mirum.utils.concurrent.ThreadUtils> _threadUtils;
  private Binding<pridanix.mirum.utils.FileUtils> _fileUtils;
  private Binding<pridanix.mirum.utils.DeviceUtils> _deviceUtils;
  private Binding<pridanix.mirum.utils.factories.StreamFactory> _streamFactory;
  private Binding<pridanix.mirum.articlemodel.parser.ArticleXmlReader> _articleXmlReader;
  private Binding<pridanix.mirum.articlemodel.parser.FolioXmlReader> _folioXmlReader;
  private Binding<pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader> _manifestXmlReader;
  private Binding<pridanix.mirum.articlemodel.parser.ManifestJsonReader> _manifestJsonReader;
  private Binding<pridanix.mirum.utils.concurrent.BackgroundExecutor> _executor;
  private Binding<pridanix.mirum.configuration.SettingsService> _settingsService;
  private Binding<pridanix.mirum.utils.DatabaseUtils> _databaseUtils;
  private Binding<pridanix.mirum.collectionview.controller.ArticleViewUtils> _articleViewUtils;
  private Binding<pridanix.mirum.signal.SignalFactory> _signalFactory;
  private Binding<pridanix.mirum.analytics.SearchEvents> _searchEvents;
  private Binding<pridanix.mirum.analytics.CollectionEvents> _collectionEvents;

  public OperationFactory$$InjectAdapter() {
    // Passes the provide key and the members key, both built from the class name. The true flag
    // marks the binding as a singleton, matching the @Singleton on OperationFactory, and the class
    // object names OperationFactory as the one that requires these dependencies.
    super("pridanix.mirum.operation.OperationFactory", "members/pridanix.mirum.operation.OperationFactory", true, pridanix.mirum.operation.OperationFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Every lookup uses the dependency's fully qualified type name as its key, names
    // OperationFactory as the requester, and resolves through this adapter's class loader.
    // requestBinding returns an untyped binding, so each result is cast, and these unchecked casts
    // are why the class carries @SuppressWarnings. The bindings are only read later, in
    // injectMembers.
    _applicationGraph = (Binding<dagger.ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<pridanix.mirum.downloadmanager.DpsDownloadManager>) linker.requestBinding("pridanix.mirum.downloadmanager.DpsDownloadManager", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<pridanix.mirum.utils.concurrent.ThreadUtils>) linker.requestBinding("pridanix.mirum.utils.concurrent.ThreadUtils", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<pridanix.mirum.utils.FileUtils>) linker.requestBinding("pridanix.mirum.utils.FileUtils", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<pridanix.mirum.utils.DeviceUtils>) linker.requestBinding("pridanix.mirum.utils.DeviceUtils", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<pridanix.mirum.utils.factories.StreamFactory>) linker.requestBinding("pridanix.mirum.utils.factories.StreamFactory", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<pridanix.mirum.articlemodel.parser.ArticleXmlReader>) linker.requestBinding("pridanix.mirum.articlemodel.parser.ArticleXmlReader", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<pridanix.mirum.articlemodel.parser.FolioXmlReader>) linker.requestBinding("pridanix.mirum.articlemodel.parser.FolioXmlReader", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader>) linker.requestBinding("pridanix.mirum.articlemodel.parser.ArticleManifestXmlReader", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<pridanix.mirum.articlemodel.parser.ManifestJsonReader>) linker.requestBinding("pridanix.mirum.articlemodel.parser.ManifestJsonReader", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<pridanix.mirum.utils.concurrent.BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<pridanix.mirum.configuration.SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<pridanix.mirum.utils.DatabaseUtils>) linker.requestBinding("pridanix.mirum.utils.DatabaseUtils", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<pridanix.mirum.collectionview.controller.ArticleViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller.ArticleViewUtils", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<pridanix.mirum.signal.SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _searchEvents = (Binding<pridanix.mirum.analytics.SearchEvents>) linker.requestBinding("pridanix.mirum.analytics.SearchEvents", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<pridanix.mirum.analytics.CollectionEvents>) linker.requestBinding("pridanix.mirum.analytics.CollectionEvents", pridanix.mirum.operation.OperationFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the complete list of dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seventeen go into injectMembersBindings and none into getBindings, because the
    // constructor takes no arguments and every dependency reaches the object through a field. A
    // field added to injectMembers needs a matching entry here and in attach.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
  }

  /**
   * The object is fully populated before it is returned, so a caller of get never receives a
   * factory whose collaborator fields are still null.
   */
  @Override
  public pridanix.mirum.operation.OperationFactory get() {
    pridanix.mirum.operation.OperationFactory result = new pridanix.mirum.operation.OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(pridanix.mirum.operation.OperationFactory object) {
    // Fields are assigned directly, which works only because this adapter is in the same package
    // as OperationFactory and its @Inject fields have package access. Assignment follows the
    // declaration order. Each get call asks the bound provider for a value, so whether an instance
    // is shared depends on that binding's own scope. If this runs before attach, the first binding
    // is still null and the call ends in a NullPointerException.
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
  }

}
