/*
 * Pairs a drawer row type with an optional payload in final fields. DrawerItemHolder casts extra
 * according to type, for example to CollectionElement or AuthenticationModel.
 */
package pridanix.mirum.collectionview.drawer;

public class DrawerMenuItem {
    public static enum ItemType {BRANDING_IMAGE, COLLECTION_ELEMENT, SIGN_IN, SETTINGS, MY_PROJECTS, DIVIDER, TEST_ACTIVITY }

    public final ItemType type;
    public final Object extra;

    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }

    public DrawerMenuItem(ItemType type) {
        this.type = type;
        extra = null;
    }
}
