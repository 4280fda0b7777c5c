/*
 * Lets the linker build the singleton ExceptionUtils by constructor injection. attach looks up the
 * bindings for NetworkUtils and FileUtils, getDependencies lists them as get-time dependencies,
 * and get passes their current values to the constructor.
 */
package pridanix.mirum.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton pridanix.mirum.utils.ExceptionUtils}
 */
public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // The true argument records the class's @Singleton scope with the linker.
    super("pridanix.mirum.utils.ExceptionUtils", "members/pridanix.mirum.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pridanix.mirum.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("pridanix.mirum.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are get bindings rather than members-injection ones, because ExceptionUtils receives
    // both only through its constructor.
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override
  public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }
}
