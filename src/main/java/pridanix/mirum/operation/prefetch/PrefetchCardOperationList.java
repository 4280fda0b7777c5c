/*
 * Builds a three-stage prefetch plan for one card: refresh the card's collection if it is a shell,
 * refresh its offers, then make sure the first visible child is fetched. Each stage pairs a check,
 * needsToPerformOperation, with a submitOperation that returns the operation to run, and the three
 * items are returned in that fixed order. The stages pass state through instance fields. Stage 1
 * records whether the card's element is a shell collection and also records its name, and stage 2
 * reads that shell flag. Stage 3's check chooses the child element that its submit step then works
 * on. The card's element is read again in each stage rather than cached.
 */
package pridanix.mirum.operation.prefetch;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

public class PrefetchCardOperationList extends OperationList {

    private final Card _card;
    private final OperationFactory _operationFactory;
    /**
     * Computed once in the constructor and put at the start of each log line, so the messages of
     * one list can be told apart from those of other lists.
     */
    private final int _hashCode;

    /*
     * These are used to collect state between the execution of successive OperationListItems.
     */
    private boolean _isShellCollection = false;
    /**
     * Chosen by stage 3's check and read by its submit step, which dereferences it without a null
     * check and so relies on the check having just returned true.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Set only by stage 1's check and used as a label in every later log line; it stays null in
     * those logs if that check has not run.
     */
    private String _cardElementName = null;

    public PrefetchCardOperationList(final Card card, final OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem refreshShellCollection = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Stage 1 runs only for a Collection whose isShell is true. An Article, any other
                // element, or a complete collection returns false; for a non-Collection,
                // _isShellCollection keeps its previous value, which is false on a fresh list.
                boolean needed = false;
                final ContentElement<?> element = _card.getContentElement();
                _cardElementName = element.getName();
                if (element instanceof Collection) {
                    // Remember whether the collection is a shell so the later stages use the same answer.
                    _isShellCollection = element.isShell();
                    if (!_isShellCollection) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);
                    }
                    needed = _isShellCollection;
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, element.getClass()
                            .getSimpleName());
                }
                return needed;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
                // Refreshes whatever element the card holds now, which stage 1's check found to be
                // a shell Collection.
                return _card.getContentElement().refresh();
            }
        };
        final OperationListItem refreshCollectionOffers = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Starts true so a shell collection from stage 1 always gets its offers refreshed;
                // otherwise only a Collection that opens to CONTENT_VIEW qualifies, so a non-shell
                // Collection opening elsewhere, or an Article, returns false.
                boolean needed = true;
                if (!_isShellCollection) {
                    // The ContentElement is fetched from the Card again, in case the Card changed its
                    // ContentElement since the last OperationListItem executed.
                    final ContentElement<?> element = _card.getContentElement();
                    needed = (element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW);
                    if (!needed) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);
                    }
                }
                return needed;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                // The ContentElement is fetched from the Card again, in case the Card changed its
                // ContentElement since the last OperationListItem executed.
                final ContentElement<?> element = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, element.getName());
                // Offers are refreshed on whatever element the card holds now, which may differ
                // from the one the check looked at.
                return element.refreshOffers();
            }
        };
        final OperationListItem prefetchVisibleChildElement = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Picks the child to prefetch. For a Collection that opens to CONTENT_VIEW, it is
                // the first viewable element of the leading chunk, or null if that chunk is
                // missing or empty. For any other collection or element, it is the card's own
                // collection element.
                final ContentElement<?> cardContentElement = _card.getContentElement();
                if (cardContentElement instanceof Collection) {
                    final Collection collection = (Collection) cardContentElement;
                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                        final ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                        _visibleChildCollectionElement = (leadingChunk != null && !leadingChunk.isEmpty()) ? leadingChunk.getViewableElement(0) : null;
                    } else {
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                } else {
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }
                if (_visibleChildCollectionElement != null) {
                    final ContentElement<?> visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                    if (visibleChildContentElement instanceof Article) {
                        final Article article = (Article) visibleChildContentElement;
                        // An Article counts as downloaded only when it is not a shell, its
                        // MANIFEST_XML part is downloaded and its manifest is non-null; failing
                        // any one of these means work is needed.
                        final boolean downloaded = !article.isShell() && article.isDownloaded(Article.DownloadPart.MANIFEST_XML) && article.getManifest() != null;

                        if (!downloaded) {
                            return true;
                        } else {
                            // Even a downloaded article needs work if any shared resource has no
                            // JSON manifest or has not downloaded its JSON part. For example, with
                            // two resources where the second lacks its JSON, the loop returns true
                            // on the second; with no resources the loop is skipped and false is
                            // returned.
                            for (final ArticleSharedResource articleSharedResource : article.getArticleSharedResources()) {
                                final SharedResource sharedResource = articleSharedResource.getSharedResource();
                                if (sharedResource.getManifestJson() == null || !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                    return true;
                                }
                            }
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName,
                                    article.getName());
                            return false;
                        }
                    }
                    // Reached only for children that are not Articles, since the Article branch
                    // always returns; such a child is prefetched only when it is a shell.
                    if (visibleChildContentElement.isShell()) {
                        return true;
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH,
                                "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.",
                                _hashCode,
                                _cardElementName,
                                visibleChildContentElement.getClass().getSimpleName(),
                                visibleChildContentElement.getName());
                    }
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                }
                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                // Reads the child stored by the check rather than choosing again, so the check
                // must run first for this to see a non-null element.
                final ContentElement<?> visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                final Operation<?> op;
                if (visibleChildContentElement instanceof Article) {
                    final Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());
                    // The Article path delegates to an update-and-download list from the factory,
                    // passing the child's owning collection, the collection element and the
                    // article.
                    op = _operationFactory.createArticleUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, visibleChildContentElement.getName());
                    // Any non-Article child reaching this point was a shell in the check, so it is
                    // refreshed the same way stage 1 refreshes the card's collection.
                    op = visibleChildContentElement.refresh();
                }
                // resume is called on the operation before it is handed back, whichever branch
                // created it; the cast below narrows the wildcard type to what the list expects.
                op.resume();
                return (Operation<OperationProgress>) op;
            }
        };

        // The array order is the stage order; stages 2 and 3 read fields that stage 1 and stage
        // 3's check fill in.
        return new OperationListItem[] { refreshShellCollection, refreshCollectionOffers, prefetchVisibleChildElement };
    }
}
