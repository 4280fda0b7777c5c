package pridanix.mirum.articlemodel;

/**
 * An event handler declared on a container: when the overlay {@link #sourceId} (a child, or the
 * container itself when null) fires {@link #type}, {@link #action} runs.
 */
public class OverlayEvent {

    public final OnEventOverlayBinding.Type type;
    public final String sourceId;
    public final BaseOverlayAction action;

    public OverlayEvent(OnEventOverlayBinding.Type type, String sourceId, BaseOverlayAction action) {
        this.type = type;
        this.sourceId = sourceId;
        this.action = action;
    }
}
