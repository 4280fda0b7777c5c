package pridanix.mirum.articlemodel;

/** How content is scaled into the window it is shown in. */
public enum ScalingBehavior {
    /** No fitting: the zoom level alone gives the scale. */
    NONE,
    /** Fit inside the window keeping the aspect ratio. */
    ISOMORPHIC,
    /** Stretch to fill the window in both directions. */
    ANISOMORPHIC
}
