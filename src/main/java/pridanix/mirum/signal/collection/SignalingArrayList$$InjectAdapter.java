/*
 * A Dagger binding that provides SignalingArrayList through its no-argument constructor. The false
 * flag marks it as a non-singleton binding, and get returns a new list on each call.
 */
package pridanix.mirum.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("pridanix.mirum.signal.collection.SignalingArrayList<E>", "members/pridanix.mirum.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
