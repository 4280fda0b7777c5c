package pridanix.mirum.articlemodel;

/** The device orientations content may be shown in. */
public enum SupportedOrientations {
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    BOTH
}
