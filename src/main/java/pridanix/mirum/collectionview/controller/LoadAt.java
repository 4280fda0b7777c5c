/*
 * A serializable request that tells the collection view how to open. A Type selects the load path,
 * and each constructor fills only the fields that path uses, leaving the rest null. Every
 * constructor that takes no element id sets _collectionElementId to -1, and that id is the one
 * field that can change after construction. Target and its two subclasses name a view or an
 * article to open, adding open-to or fragment details.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Container that wraps up requests to load the CV by the CollectionElementId or
 * by some other method.
 */
public class LoadAt implements Serializable {

    /**
     * A type and a name for a view or article to open. The subclasses fix the type.
     */
    public static class Target implements Serializable {
        public TargetType type;
        public String name;

        public Target(TargetType type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            // Includes hashCode, so two targets with equal fields usually print differently.
            return new StringBuilder("[ ").append(this.getClass().getSimpleName()).append(":")
                    .append(hashCode()).append(" type=").append(type)
                    .append(", name=").append(name).append(" ]")
                    .toString();
        }
    }

    /**
     * Each constant carries a lowercase string name of its own.
     */
    public static enum TargetType {
        VIEW("view"),
        ARTICLE("article");

        public final String name;

        private TargetType(String name) {
            this.name = name;
        }
    }

    /**
     * Always of type VIEW, and carries how the collection should open.
     */
    public static class CollectionTarget extends Target {
        public Collection.OpenTo openTo;

        public CollectionTarget(String name, Collection.OpenTo openTo) {
            super(TargetType.VIEW, name);
            this.openTo = openTo;
        }
    }

    /**
     * Always of type ARTICLE, with an optional fragment string.
     */
    public static class ArticleTarget extends Target {
        public String fragment;

        public ArticleTarget(String name, String fragment) {
            super(TargetType.ARTICLE, name);
            this.fragment = fragment;
        }
    }

    public static enum Type {
        LOAD_VIA_TOP_LEVEL_CONTENT,
        LOAD_VIA_ELEMENT_ID,
        LOAD_VIA_FIND_ELEMENT,
        LOAD_VIA_GET_ENTITY,
        LOAD_VIA_LOCAL_CACHE,
        LOAD_VIA_SIDELOADING,
        LOAD_VIA_PHONEGAP_SERVER,
        LOAD_VIA_SEARCH,
        LOAD_VIA_SEARCH_RESULT
    }

    private final Type _type;
    /**
     * Not final, because setCollectionElementId can replace it. It is -1 when the load path has no
     * element id.
     */
    private Integer _collectionElementId;
    private final Target _parentTarget;
    private final Target _childTarget;
    private final String _publicationId;
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    private final ArrayList<String> _sideloadDirs;
    private final String _searchString;
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    private final String _phonegapServer;

    /**
     * For loads by element id. The id is stored exactly as given, null included.
     */
    public LoadAt(Type type, Integer collectionElementId) {
        _type = type;
        _collectionElementId = collectionElementId;

        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;

        _phonegapServer = null;
    }

    /**
     * For sideloading from the listed directories.
     */
    public LoadAt(Type type, ArrayList<String> sideloadDirs) {
        _type = type;
        _collectionElementId = -1;

        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = sideloadDirs;

        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * For loads from a PhoneGap server with a list of article descriptors.
     */
    public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
        _type = type;
        // we set collection element id to -1 since we don't have a way to associate a collectionElementId
        _collectionElementId = -1;

        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;

        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;
    }

    /**
     * For searches: the search string plus an optional child target to open.
     */
    public LoadAt(Type type, String searchString, Target childTarget) {
        _type = type;
        _collectionElementId = -1;

        _parentTarget = null;
        _childTarget = childTarget;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;

        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * With a null context, the publication, top-level element and top-level collection ids are all
     * null. A non-null context must return a publication, a drawer element and a drawer
     * collection.
     */
    public LoadAt(Type type, Integer collectionElementId, Target parentTarget, Target childTarget, CollectionContext context, ArrayList<String> sideloadDirs) {
        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = parentTarget;
        _childTarget = childTarget;
        _publicationId = context != null ? context.getPublication().getCurrent().getId() : null;
        _topLevelCollectionElementId = context != null ? context.getDrawerCollectionElement().getId() : null;
        _topLevelCollectionId = context != null ? context.getDrawerCollection().getId() : null;
        _sideloadDirs = sideloadDirs;

        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    public Type getType() {
        return _type;
    }

    public Integer getCollectionElementId() {
        return _collectionElementId;
    }

    public Target getParentTarget() {
        return _parentTarget;
    }

    public Target getChildTarget() {
        return _childTarget;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    public Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }

    public String getPhonegapServer() {
        return _phonegapServer;
    }

    public ArrayList<ArticleDescriptor> getArticleDescriptors() {
        return _articleDescriptors;
    }

    public String getSearchString() {
        return _searchString;
    }

    public void setCollectionElementId(Integer collectionElementId) {
        this._collectionElementId = collectionElementId;
    }

    @Override
    public String toString() {
        // Leaves out sideload dirs, search string, article descriptors and PhoneGap server.
        return new StringBuilder("[ ").append(this.getClass().getSimpleName()).append(":")
                .append(hashCode()).append(", type=").append(_type)
                .append(", collectionElementId=").append(_collectionElementId)
                .append(", parentTarget=").append(_parentTarget)
                .append(", childTarget=").append(_childTarget)
                .append(", publicationId=").append(_publicationId)
                .append(", topLevelCollectionId=").append(_topLevelCollectionId)
                .append(", topLevelCollectionElementId=").append(_topLevelCollectionElementId)
                .append(" ]")
                .toString();
    }
}
