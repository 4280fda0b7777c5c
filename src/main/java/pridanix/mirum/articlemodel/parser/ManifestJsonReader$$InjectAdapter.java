/*
 * Dagger binding whose only injected member for ManifestJsonReader is its ManifestJsonParser.
 * attach asks the Linker for the parser binding, which getDependencies then reports as a members
 * dependency. get builds a reader and injects it, so the reader uses whatever parser that binding
 * supplies. The true flag marks the reader binding as a singleton.
 */
package pridanix.mirum.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A binding for {@link ManifestJsonReader} */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader>
    implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;
 
  public ManifestJsonReader$$InjectAdapter() {
    super(
        "pridanix.mirum.articlemodel.parser.ManifestJsonReader", "members/pridanix.mirum.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }
 
  @Override 
  public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding(
        "pridanix.mirum.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }
 
  @Override 
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_manifestJsonParser);
  }
 
  @Override 
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    // Without this call the parser field stays null, and readManifestJson wraps the resulting
    // NullPointerException in an ArticleReaderException.
    injectMembers(result);
    return result;
  }
 
  @Override 
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
