/*
 * Names the kinds of model entity and maps between them. parse(String) matches the lowercase keys
 * given to the constructor, and parse(Entity) picks a type from an object's class. toString gives
 * a capitalized class-style name, and toEdsIdString gives an id prefix. The two string forms
 * differ, so parse(x.toString()) never gives x back; for example VIEW prints as "Collection" but
 * parses only from "view" or "collection".
 */
package pridanix.mirum.model.enums;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.SharedResource;

public enum EntityType
{
    VIEW("view"),

    CARD_TEMPLATE("cardTemplate"),

    LAYOUT("layout"),

    ARTICLE("article"),

    BANNER("banner"),
    
    PUBLICATION("publication"),

    SHARED_RESOURCE("sharedResource"),

    FILTERED_COLLECTION("filteredCollection");

    /**
     * The lowercase key, read only by parse(String); toString never returns it.
     */
    private String _value;

    private EntityType(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return this == VIEW ? "Collection" :
            this == CARD_TEMPLATE ? "CardTemplate" :
                this == LAYOUT ? "Layout" :
                    this == ARTICLE ? "Article" :
                        this == BANNER ? "Banner" :
                            this == PUBLICATION ? "Publication" :
                                this == SHARED_RESOURCE ? "SharedResource" :
                                    this == FILTERED_COLLECTION ? "FilteredCollection" :
                                        null;
    }

    public String toEdsIdString()
    {
        // VIEW and FILTERED_COLLECTION both yield "view"; every other type yields its toString
        // value, e.g. LAYOUT gives "Layout".
        return (this == VIEW || this == FILTERED_COLLECTION) ? "view" : toString();
    }

    public static EntityType parse(String value)
    {
        EntityType result = null;

        for (EntityType type : EntityType.values()) {
            // Matching is case-sensitive, and a null value matches nothing, so the result is null
            // rather than an exception.
            if (type._value.equals(value)) {
                result = type;
                break;
            }
        }

        // "collection" is also accepted as a name for VIEW
        if ("collection".equals(value)) {
            result = EntityType.VIEW;
        }

        return result;
    }

    public static EntityType parse(Entity entity)
    {
        EntityType result = null;

        if (entity instanceof Article) {
            result = EntityType.ARTICLE;
        } else if (entity instanceof FilteredCollection) {
            result = EntityType.FILTERED_COLLECTION;
        } else if (entity instanceof Collection) {
            result = EntityType.VIEW;
        } else if (entity instanceof CardTemplate) {
            result = EntityType.CARD_TEMPLATE;
        } else if(entity instanceof Layout) {
            result = EntityType.LAYOUT;
        } else if(entity instanceof Banner) {
            result = EntityType.BANNER;
        } else if(entity instanceof Publication) {
            result = EntityType.PUBLICATION;
        } else if (entity instanceof SharedResource) {
            result = EntityType.SHARED_RESOURCE;
        }

        // Null for a null entity or for any class not tested above.
        return result;
    }
}
