/*
 * A Dagger binding that provides SignalingHashMap through its no-argument constructor. The false
 * flag marks it as a non-singleton binding, and get returns a new map on each call.
 */
package pridanix.mirum.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("pridanix.mirum.signal.collection.SignalingHashMap<K, V>", "members/pridanix.mirum.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
