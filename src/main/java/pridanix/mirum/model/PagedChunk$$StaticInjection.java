/*
 * Fills PagedChunk's six static service fields through Dagger's static injection. attach requests
 * a binding by key for each service, with PagedChunk as the requiring class. inject later copies
 * each binding's value into the matching static field. Because the fields are static, every chunk
 * shares the same services. inject has to run before any PagedChunk is built or used, since the
 * constructors call the signal factory and getDao, loadMore and loadAt rely on the persistence
 * manager, HTTP utilities, settings and parser.
 */
package pridanix.mirum.model;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.ExceptionUtils;
import pridanix.mirum.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PagedChunk$$StaticInjection extends StaticInjection
{
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("pridanix.mirum.utils.ExceptionUtils", PagedChunk.class,
        getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pridanix.mirum.utils.HttpUtils", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", PagedChunk.class, getClass()
        .getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pridanix.mirum.utils.EntityDeliveryServiceParser", PagedChunk.class,
        getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pridanix.mirum.persistence.PersistenceManager", PagedChunk.class,
        getClass().getClassLoader());
  }

  @Override
  public void inject()
  {
    // Plain static assignments: calling inject again replaces the services seen by every existing
    // and future chunk.
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
