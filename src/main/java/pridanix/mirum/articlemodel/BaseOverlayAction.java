package pridanix.mirum.articlemodel;

/** Anything a binding can run: a single action, a sleep, a link, or a group of these. */
public abstract class BaseOverlayAction {

    /**
     * How many times the action runs. For groups a negative value repeats forever and zero runs
     * nothing; a sleep runs at least once.
     */
    public int loopCount = 1;
}
