/*
 * Lets Dagger supply UriUtils, building each instance in get() with the no-argument constructor.
 */
package pridanix.mirum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {
  public UriUtils$$InjectAdapter() {
    // false marks the binding as unscoped, so each get() call returns a new UriUtils.
    super("pridanix.mirum.utils.UriUtils", "members/pridanix.mirum.utils.UriUtils", false, UriUtils.class);
  }



  @Override
  public UriUtils get() {
    UriUtils result = new UriUtils();
    return result;
  }

}
