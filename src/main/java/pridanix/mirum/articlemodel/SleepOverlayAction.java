package pridanix.mirum.articlemodel;

/** Waits; used between the steps of a sequence. */
public class SleepOverlayAction extends BaseOverlayAction {

    public final int timeInMs;

    public SleepOverlayAction(int timeInMs) {
        this.timeInMs = timeInMs;
    }

    @Override
    public String toString() {
        return "sleep " + timeInMs + "ms x" + loopCount;
    }
}
