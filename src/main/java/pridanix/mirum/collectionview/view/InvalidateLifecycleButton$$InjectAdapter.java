/*
 * Fills the injected MemoryManager field of InvalidateLifecycleButton for Dagger. attach asks the
 * Linker for the MemoryManager binding by its key. getDependencies reports that binding so the
 * graph can link it. injectMembers then copies the bound instance into the button. attach has to
 * run before injectMembers, because _memoryManager stays null until the Linker has supplied it.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<InvalidateLifecycleButton>} implementation
 * which satisfies Dagger's infrastructure requirements to inject dependencies
 * into InvalidateLifecycleButton
 */
public final class InvalidateLifecycleButton$$InjectAdapter
		extends Binding<InvalidateLifecycleButton>
		implements MembersInjector<InvalidateLifecycleButton> {

  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter(){
    // Passes a null provide key and only a members key, so this binding injects fields into an
    // existing instance; false marks it as not a singleton.
    super(null,
        "members/pridanix.mirum.collectionview.view.InvalidateLifecycleButton",
        false,
        InvalidateLifecycleButton.class);
  }

  @Override
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>)
        linker.requestBinding(
        "pridanix.mirum.content.MemoryManager",
        InvalidateLifecycleButton.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    // Writes the field directly, which works because the field is package-private and this class
    // is in the same package.
    object._memoryManager = _memoryManager.get();
  }

}
