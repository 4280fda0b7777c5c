package pridanix.mirum.transition;

import android.transition.Transition;

/**
 * A {@link Transition.TransitionListener} whose callbacks do nothing, so a listener overrides only
 * the ones it needs.
 */
public abstract class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
        // nothing to do unless overridden
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // nothing to do unless overridden
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // nothing to do unless overridden
    }

    @Override
    public void onTransitionPause(Transition transition) {
        // nothing to do unless overridden
    }

    @Override
    public void onTransitionResume(Transition transition) {
        // nothing to do unless overridden
    }
}
