/*
 * A Dagger binding that builds ArticleSharedResource objects and fills their three injected
 * instance fields. attach must run first, because it looks up each dependency's binding by its
 * key. getDependencies reports those bindings as members-injection dependencies. get calls the
 * package-private no-argument constructor and then injectMembers, which copies one instance from
 * each binding into the matching field.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource> implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;

  public ArticleSharedResource$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so get builds a new object on every
    // call.
    super("pridanix.mirum.model.joins.ArticleSharedResource", "members/pridanix.mirum.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pridanix.mirum.signal.SignalFactory", ArticleSharedResource.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", ArticleSharedResource.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pridanix.mirum.configuration.SettingsService", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ArticleSharedResource get() {
    ArticleSharedResource result = new ArticleSharedResource();
    // This step is needed because the constructor leaves the injected fields unset. The
    // constructor also marks the object as already persisted.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleSharedResource object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
  }
}
