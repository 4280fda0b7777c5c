package pridanix.mirum.model;

import pridanix.mirum.model.joins.CollectionElement;

/**
 * One card of a browse page: a collection element shown with its card template. Cards of the same
 * element are equal, so a card can key pending prefetches.
 */
public class Card {

    private final CollectionElement _collectionElement;

    public Card(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("A card needs a collection element");
        }
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        return _collectionElement.getContentElement();
    }

    public CardTemplate getTemplate() {
        return _collectionElement.getCardTemplate();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Card && ((Card) other)._collectionElement == _collectionElement;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(_collectionElement);
    }

    @Override
    public String toString() {
        return "[Card " + _collectionElement.getId() + "]";
    }
}
