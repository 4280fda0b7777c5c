/*
 * Pairs a LoadAt load type with a target to open; both references are final and set only in the
 * constructor.
 */
package pridanix.mirum.collectionview.controller;

public class LoadAtTarget {
    public final LoadAt.Type type;
    public final pridanix.mirum.collectionview.controller.LoadAt.Target target;

    public LoadAtTarget(LoadAt.Type type, pridanix.mirum.collectionview.controller.LoadAt.Target target) {
        this.type = type;
        this.target = target;
    }
}
