package pridanix.mirum.model.factory;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.ContentVisibilityResponse;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionChunks;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.FilteredCollectionData;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.PagedChunk;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.LayoutCardTemplate;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.BannerDescriptor;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LayoutDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.model.vo.PublicationDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.model.vo.SharedResourceDescriptor;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.SignalFactory;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.ObjectGraph;

/**
 * Creates every model object. Each getOrCreate looks the object up by the id its descriptor gives
 * (the model object cache first, then the database) and builds, injects and post-constructs a new
 * one only when none exists. New objects are not written; callers persist them.
 */
@Singleton
public class EntityFactory {

    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    public EntityFactory() {
    }

    /**
     * Injects the object and runs its post-construction, which also registers it in the cache.
     */
    private <P extends Persistent> P construct(P object) {
        _applicationGraph.inject(object);
        object.postConstruct();
        return object;
    }

    private static <E, ID> E query(Dao<E, ID> dao, ID id, Object lock) {
        try {
            synchronized (lock) {
                return dao.queryForId(id);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load %s from the database", id);
            return null;
        }
    }

    //region Ids
    /**
     * The entity id of the named entity of the current publication: "urn:pub:type:name".
     */
    public String generateEntityId(EntityType type, String name) {
        return MainApplication.getPublication().getEntityId() + ":" + type.toEdsIdString() + ":" + name;
    }

    /**
     * The href of one version of an entity; see Entity.generateVersionedHref.
     */
    public String generateVersionedHref(String entityId, String version) {
        return Entity.generateVersionedHref(entityId, version);
    }

    private static String getType(EntityDescriptor desc) {
        if (desc instanceof ArticleDescriptor) {
            return "Article";
        } else if (desc instanceof CollectionDescriptor) {
            return "Collection";
        } else if (desc instanceof BannerDescriptor) {
            return "Banner";
        } else if (desc instanceof PublicationDescriptor) {
            return "Publication";
        } else if (desc instanceof LayoutDescriptor) {
            return "Layout";
        } else if (desc instanceof CardTemplateDescriptor) {
            return "CardTemplate";
        } else if (desc instanceof SharedResourceDescriptor) {
            return "SharedResource";
        }
        return null;
    }
    //endregion

    //region Generic
    /**
     * True when the entity the descriptor describes is cached or stored.
     */
    public boolean hasEntity(EntityDescriptor desc) {
        String type = getType(desc);
        if (type == null) {
            return false;
        }
        try {
            return Entity.queryForId(Entity.generateId(type, desc), type) != null;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to look up %s", desc.entityId);
            return false;
        }
    }

    /**
     * True when the collection and its filtered view for the descriptor's visibility exist.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        Collection collection = query(getCollectionDao(), Entity.generateId("Collection", desc), Collection.DATABASE_LOCK);
        return collection != null && collection.hasFilteredCollection(
                FilteredCollectionData.generateId(collection, getVisibilityHash(desc)));
    }

    /**
     * Collections are returned as their filtered view; unknown descriptors give null.
     */
    public Entity getOrCreateEntity(EntityDescriptor desc) {
        if (desc instanceof ArticleDescriptor) {
            return getOrCreateArticle((ArticleDescriptor) desc);
        } else if (desc instanceof CollectionDescriptor) {
            return getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof BannerDescriptor) {
            return getOrCreateBanner((BannerDescriptor) desc);
        } else if (desc instanceof PublicationDescriptor) {
            return getOrCreatePublication((PublicationDescriptor) desc);
        } else if (desc instanceof LayoutDescriptor) {
            return getOrCreateLayout((LayoutDescriptor) desc);
        } else if (desc instanceof CardTemplateDescriptor) {
            return getOrCreateCardTemplate((CardTemplateDescriptor) desc);
        } else if (desc instanceof SharedResourceDescriptor) {
            return getOrCreateSharedResource((SharedResourceDescriptor) desc);
        }
        DpsLog.e(DpsLogCategory.MODEL, "No entity type for descriptor %s", desc);
        return null;
    }
    //endregion

    //region Publications
    /**
     * A shell publication for the project, to be refreshed from href; its reference is created
     * with it so that it can be found before the publication row is written.
     */
    public Publication createPublication(String projectId, String href) {
        PublicationDescriptor desc = new PublicationDescriptor();
        desc.entityId = "urn:" + projectId;
        desc.name = projectId;
        desc.publicationId = desc.entityId;
        desc.selfHref = href;
        desc.isShell = true;
        desc.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor self = new LinkDescriptor();
        self.name = "self";
        self.href = href;
        desc.links.put("self", self);
        Publication publication = getOrCreatePublication(desc);
        getOrCreateUnversionedReference(publication.getEntityId(), publication);
        return publication;
    }

    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        Publication publication;
        try {
            publication = query(Publication.getDao(), Entity.generateId("Publication", desc), Publication.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the Publication table");
            publication = null;
        }
        return publication != null ? publication : construct(new Publication(desc));
    }
    //endregion

    //region Content
    public Article getOrCreateArticle(ArticleDescriptor desc) {
        Article article;
        try {
            article = query(Article.getDao(), Entity.generateId("Article", desc), Article.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the Article table");
            article = null;
        }
        return article != null ? article : construct(new Article(desc));
    }

    /**
     * A shell article known only by name, to be fetched by an update check.
     */
    public Article getOrCreateArticle(String name) {
        ArticleDescriptor desc = new ArticleDescriptor();
        fillShell(desc, EntityType.ARTICLE, name);
        return getOrCreateArticle(desc);
    }

    public Banner getOrCreateBanner(BannerDescriptor desc) {
        Banner banner;
        try {
            banner = query(Banner.getDao(), Entity.generateId("Banner", desc), Banner.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the Banner table");
            banner = null;
        }
        return banner != null ? banner : construct(new Banner(desc));
    }

    public Banner getOrCreateBanner(String name) {
        BannerDescriptor desc = new BannerDescriptor();
        fillShell(desc, EntityType.BANNER, name);
        return getOrCreateBanner(desc);
    }

    private Dao<Collection, String> getCollectionDao() {
        try {
            return Collection.getDao();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to open the Collection table", e);
        }
    }

    private Collection getOrCreateCollection(CollectionDescriptor desc) {
        Collection collection = query(getCollectionDao(), Entity.generateId("Collection", desc), Collection.DATABASE_LOCK);
        return collection != null ? collection : construct(new Collection(desc));
    }

    private static String getVisibilityHash(CollectionDescriptor desc) {
        ContentVisibilityResponse response = desc.contentVisibilityResponse;
        return response != null ? response.hash : null;
    }

    /**
     * The collection of the descriptor, seen through the descriptor's visibility response (all
     * elements visible when it has none).
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc) {
        Collection collection = getOrCreateCollection(desc);
        // A stored shell of the version a complete descriptor describes is completed in place
        // first, as a refresh does, so that an update check of a shell gives a complete collection.
        if (collection.isShell() && Boolean.FALSE.equals(desc.isShell)) {
            try {
                collection.refresh().waitForCompletion();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to complete the shell %s", collection.getId());
                throw new IllegalStateException("Interrupted while completing the shell " + collection.getId(), e);
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to complete the shell %s", collection.getId());
                throw new IllegalStateException("Unable to complete the shell " + collection.getId(), e);
            }
        }
        ContentVisibilityResponse response = desc.contentVisibilityResponse;
        return collection.getOrCreateFilteredCollection(getVisibilityHash(desc), response != null ? response.contentVisibilityMap : null);
    }

    /**
     * A shell collection known only by name, to be fetched by an update check.
     */
    public FilteredCollection getOrCreateFilteredCollection(String name) {
        CollectionDescriptor desc = new CollectionDescriptor();
        fillShell(desc, EntityType.VIEW, name);
        return getOrCreateFilteredCollection(desc);
    }

    /**
     * Builds the filtered view of a collection for stored or new filter data.
     */
    public FilteredCollection createFilteredCollection(Collection collection, FilteredCollectionData data) {
        return construct(new FilteredCollection(collection, data));
    }

    private void fillShell(EntityDescriptor desc, EntityType type, String name) {
        UnversionedReference<Publication> publication = MainApplication.getPublication();
        desc.entityId = generateEntityId(type, name);
        desc.name = name;
        // Fetched by name until its refresh gives the served links.
        desc.selfHref = generateVersionedHref(desc.entityId, null);
        desc.publicationId = publication.getEntityId();
        desc.isShell = true;
        desc.links = new HashMap<String, LinkDescriptor>();
    }
    //endregion

    //region Layouts
    public Layout getOrCreateLayout(LayoutDescriptor desc) {
        Layout layout;
        try {
            layout = query(Layout.getDao(), Entity.generateId("Layout", desc), Layout.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the Layout table");
            layout = null;
        }
        return layout != null ? layout : construct(new Layout(desc));
    }

    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate template;
        try {
            template = query(CardTemplate.getDao(), Entity.generateId("CardTemplate", desc), CardTemplate.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the CardTemplate table");
            template = null;
        }
        return template != null ? template : construct(new CardTemplate(desc));
    }

    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template) {
        try {
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                LayoutCardTemplate join = LayoutCardTemplate.getDao().queryBuilder()
                        .where().eq("layoutId", layout).and().eq("cardTemplateId", template)
                        .queryForFirst();
                if (join != null) {
                    return join;
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to look up the join of %s and %s", layout, template);
        }
        return construct(new LayoutCardTemplate(layout, template));
    }
    //endregion

    //region Joins and chunks
    public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId,
                                                     int index, String sortValue, CardTemplate cardTemplate) {
        return createCollectionElement(collection, contentElement, chunkId, index, sortValue, cardTemplate, true);
    }

    /**
     * An element that persist() never writes when persisted is false (content the delivery
     * service does not serve).
     */
    public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId,
                                                     int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        return construct(new CollectionElement(collection, contentElement, chunkId, index, sortValue, cardTemplate, persisted));
    }

    public CollectionChunks createCollectionChunks(Collection collection) {
        return new CollectionChunks(collection, this, _signalFactory);
    }

    /**
     * An empty chunk of the list; persisted is false for chunks that are never written.
     */
    public PagedChunk createPagedChunk(CollectionChunks chunks, boolean persisted) {
        PagedChunk chunk = new PagedChunk(chunks, persisted);
        _applicationGraph.inject(chunk);
        chunk.postConstruct();
        return chunk;
    }

    /**
     * The reference for the entity id; when none exists, one is created for the given entity
     * (null when no entity is given).
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T entity) {
        UnversionedReference<T> reference;
        try {
            reference = (UnversionedReference<T>) query(UnversionedReference.getDao(), entityId, UnversionedReference.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the UnversionedReference table");
            reference = null;
        }
        if (reference == null && entity != null) {
            reference = construct(new UnversionedReference<T>(entityId, entity));
        }
        return reference;
    }
    //endregion

    //region Shared resources
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor desc) {
        SharedResource resource;
        try {
            resource = query(SharedResource.getDao(), Entity.generateId("SharedResource", desc), SharedResource.DATABASE_LOCK);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to open the SharedResource table");
            resource = null;
        }
        return resource != null ? resource : construct(new SharedResource(desc));
    }

    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
        return construct(new ArticleSharedResource(article, resource, sharedResource));
    }
    //endregion

    //region Preflight
    /**
     * The stored preflight accounts, or an empty list.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        try {
            synchronized (MasterAccount.DATABASE_LOCK) {
                return new ArrayList<MasterAccount>(MasterAccount.getDao().queryForAll());
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the preflight accounts");
            return new ArrayList<MasterAccount>();
        }
    }
    //endregion
}
