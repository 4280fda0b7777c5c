/*
 * Names the nine window slots around the content in view and gives each a lifecycle state, a
 * signed distance from the in-view slot and a rank among the slots at the same distance. Enum
 * constants exist once per process, so a state or enabled flag set on a constant is seen by every
 * user of it. reset puts the state back to the value given at declaration.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
  /**
   * Distance is positive to the right and down and negative to the left and up, with size 1 for
   * near and 2 for far. Sub-priority ranks right, down, left and up as 0 to 3 at each distance,
   * and every constant starts enabled.
   */
  IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
  NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
  NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
  NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
  NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
  FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
  FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
  FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
  FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

  private final LifecycleState _initialState;
  private LifecycleState _state;
  private final int _distanceFromCenter;
  private final int _subPriorityWithinWindow;
  /**
   * The flag is volatile, so a change written on one thread is seen by reads on other threads.
   */
  private volatile boolean _enabled;

  WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled)
  {
    _initialState = state;
    _state = state;
    _distanceFromCenter = distanceFromCenter;
    _subPriorityWithinWindow = subPriorityWithinWindow;
    _enabled = enabled;
  }

  public LifecycleState getLifecycleState()
  {
    return _state;
  }

  public void setLifecycleState(LifecycleState state)
  {
    _state = state;
  }

  public int getDistanceFromInView()
  {
    return _distanceFromCenter;
  }

  public int getSubPriorityWithinWindow()
  {
    return _subPriorityWithinWindow;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /**
   * Only the lifecycle state is restored here, and the enabled flag keeps whatever value was last
   * set.
   */
  public void reset()
  {
    _state = _initialState;
  }
}
