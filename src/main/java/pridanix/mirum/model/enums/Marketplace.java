/*
 * Two marketplace values, GOOGLE and NONE, with no extra data or methods.
 */
package pridanix.mirum.model.enums;

public enum Marketplace {
    GOOGLE,

    NONE
}
