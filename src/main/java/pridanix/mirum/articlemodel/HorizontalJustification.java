package pridanix.mirum.articlemodel;

/** Where content narrower than its window sits. */
public enum HorizontalJustification {
    LEFT,
    CENTER,
    RIGHT
}
