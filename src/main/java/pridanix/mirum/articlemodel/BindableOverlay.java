package pridanix.mirum.articlemodel;

import java.util.ArrayList;
import java.util.List;

/** An overlay that reacts to events of its own and to property changes of other overlays. */
public abstract class BindableOverlay extends Overlay {

    /** Actions run when this overlay fires an event. */
    public final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();
    /** Properties of other overlays this overlay follows. */
    public final List<MatchOverlayBinding> matchBindings = new ArrayList<MatchOverlayBinding>();

    public BindableOverlay(String id) {
        super(id);
    }
}
