/*
 * Maps each kind of Entity to the versioned media type string used for it. getMimeType tests the
 * entity's runtime type against the model classes in turn and returns the matching constant.
 * Unknown types and null yield null after an error is logged. The class has no state of its own,
 * and Dagger provides it as a singleton.
 */
package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * VersionedEntityMimeTypes encapsulates the versioned mime types used for
 * the different kinds of {@link Entity} objects.
 */
@Singleton
public class VersionedEntityMimeTypes {
    /**
     * Each value is a JSON media type with a version parameter. The fields are static and not
     * final, so any reassignment changes what every caller gets.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
    public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

    /**
     * Used internally by Dagger
     */
    @Inject
    public VersionedEntityMimeTypes() {

    }

    /**
     * Returns the mime type of the {@link Entity} type requested
     *
     * @param entity The {@link Entity}
     * @return The mime type, or null if the entity type is unknown.
     */
    public String getMimeType(Entity entity) {
        String mimeType = null;
        // The instanceof checks run in order and the first match wins, so an object that is an
        // instance of more than one listed type gets the earlier mapping.
        if (entity instanceof Publication) {
            mimeType = PUBLICATION;
        } else if (entity instanceof Collection) {
            // A Collection maps to one of two types. When isSearch is true it gets SEARCH;
            // otherwise it gets VIEW.
            if (((Collection) entity).isSearch()) {
                mimeType = SEARCH;
            } else {
                mimeType = VIEW;
            }
        } else if (entity instanceof Layout) {
            mimeType = LAYOUT;
        } else if (entity instanceof Article) {
            mimeType = ARTICLE;
        } else if (entity instanceof Banner) {
            mimeType = BANNER;
        } else if (entity instanceof CardTemplate) {
            mimeType = CARD_TEMPLATE;
        } else {
            // A null entity fails every instanceof test and also ends here, so it is logged and
            // returns null.
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
        }
        return mimeType;
    }
}
