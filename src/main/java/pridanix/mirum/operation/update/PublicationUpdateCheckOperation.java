package pridanix.mirum.operation.update;

import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.PublicationDescriptor;

/**
 * Publication update check. Its only extra step is settling the top-level content collection
 * before the base class creates the new publication entity.
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {

    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
        super(entity);
        _publication = entity;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        PublicationDescriptor desc = (PublicationDescriptor) newDesc;

        /*
         * Create the top level content collection and its unversioned reference from the collection descriptor.
         * If the publication's current top level content points to a different entity id,
         * refresh the reference's shell or check it for an update.
         */
        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        if (topLevelContentDescriptor == null) {
            // A descriptor without a top-level collection fails the whole update, so the base
            // class neither sets latest nor marks the update completed.
            throw new Exception("No top level collection in the publication descriptor");
        }

        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
        // The collection and its reference are created either way. Further work happens only when
        // the top-level entity id differs from the current publication's.
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
            if (reference.getCurrent().isShell()) {
                // Both branches block until the nested work finishes, so the collection is settled
                // before the new publication becomes latest.
                reference.getCurrent().refresh().waitForCompletion();
            } else {
                reference.checkForUpdate(true, false).waitForCompletion();
            }
        }
    }
}
