/*
 * Dagger binding that builds ManifestJsonParser instances and fills their injected JsonFactory
 * field. attach must run first to resolve the JsonFactory binding through the Linker. get then
 * calls the no-argument constructor and injectMembers, which copies the factory in. The factory
 * counts only as a members dependency because the constructor takes no arguments.
 */
package pridanix.mirum.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A binding for {@link ManifestJsonParser} */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser>
    implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<com.fasterxml.jackson.core.JsonFactory> _jsonFactory;
 
  public ManifestJsonParser$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with @Singleton on
    // ManifestJsonParser.
    super(
        "pridanix.mirum.articlemodel.parser.ManifestJsonParser", "members/pridanix.mirum.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }
 
  @Override 
  public void attach(Linker linker) {
    _jsonFactory = (Binding<com.fasterxml.jackson.core.JsonFactory>) linker.requestBinding(
        "com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }
 
  @Override 
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }
 
  @Override 
  public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }
 
  @Override 
  public void injectMembers(ManifestJsonParser object) {
    // Without this step _jsonFactory stays null, and parse fails on its first call to
    // createParser.
    object._jsonFactory = _jsonFactory.get();
  }
}
