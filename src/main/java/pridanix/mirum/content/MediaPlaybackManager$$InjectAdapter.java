package pridanix.mirum.content;

import pridanix.mirum.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MediaPlaybackManager>} implementation which satisfies Dagger's
 * runtime dependency injection requirements.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  /**
   * Public no-arg constructor.
   */
  public MediaPlaybackManager$$InjectAdapter() {
    // The provide key is set and the singleton flag is true, matching @Singleton, so the graph
    // constructs and shares one instance.
    super("pridanix.mirum.content.MediaPlaybackManager", "members/pridanix.mirum.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("pridanix.mirum.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns a fully-injected instance of our {@code pridanix.mirum.content.MediaPlaybackManager}.
   */
  @Override public MediaPlaybackManager get() {
    // The constructor may already have injected from the application graph. injectMembers then
    // sets _mediaUtils again from this adapter's binding.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of all injected fields.  Note that this
   * does not inject constructor or method parameter dependencies, which
   * must be done outside of the MembersInjector by injecting them into
   * the constructor or method call that creates/invokes the method on the
   * instance.
   */
   @Override public void injectMembers(MediaPlaybackManager object) {
    // Resolved from the MediaUtils binding linked in attach, which must have run before this.
    object._mediaUtils = _mediaUtils.get();
  }

}
