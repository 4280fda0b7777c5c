package pridanix.mirum.articlemodel;

/** Where content lower than its window sits. */
public enum VerticalJustification {
    TOP,
    CENTER,
    BOTTOM
}
