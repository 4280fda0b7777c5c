/*
 * Builds the RecyclerView data for one collection's browse page from that collection's leading
 * chunk. It shows only elements whose card template already has a distilled template, so the list
 * stays empty until setDistilledTemplates is called. Whenever the chunk reports added elements,
 * the list is rebuilt on the UI thread. Binding a card fills its CardView, records an impression
 * and, near the end of the list, asks the collection for the chunk's next page, whose arrival
 * comes back through the same signal. release() must be called when the adapter is dropped so the
 * chunk stops notifying it.
 */
package pridanix.mirum.browseview;

import pridanix.mirum.R;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.CardMatrix;
import pridanix.mirum.model.ChunkElementsAddedData;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DistilledCardTemplate;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a browse page: one per element of the collection's leading chunk whose
 * card template is one of the layout's (articles hidden from browse pages are left out). The
 * list fills once the browse view hands over the distilled templates. Binding a card near the
 * end loads the next page of elements.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * A bind at any of the last four positions asks for more. With 20 elements, positions 16 to 19
     * qualify, because 16 >= 20 - 4.
     */
    private static final int LOAD_MORE_THRESHOLD = 4;

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * The holder only keeps a typed reference to its root, so binding needs no cast.
         */
        public final CardView cardView;

        CardViewHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }

    private final CollectionContext _context;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final CardMatrix _matrix;
    private final ThreadUtils _threadUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final ISignalingPagedChunk _chunk;
    /**
     * reloadElements replaces this list with a new one rather than editing it, so it always
     * matches the last rebuild.
     */
    private List<CollectionElement> _elements = new ArrayList<>();
    /**
     * Starts empty, so every element fails the template check in reloadElements and getItemCount
     * is 0 until setDistilledTemplates supplies real templates.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<>();

    /**
     * The rebuild and notifyDataSetChanged are posted to the UI thread, because a RecyclerView
     * adapter's data may only change, and be announced, on the main thread.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadElements();
                    notifyDataSetChanged();
                }
            });
        }
    };

    public CardAdapter(CollectionContext context, CollectionElement collectionElement, ThreadUtils threadUtils,
                       CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents) {
        _context = context;
        _collectionElement = collectionElement;
        // The cast requires the element's content to be a Collection, otherwise construction fails
        // with a ClassCastException.
        _collection = (Collection) collectionElement.getContentElement();
        _matrix = _collection.getMatrix();
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        // With no leading chunk, no handler is registered and the list stays empty however often
        // it is reloaded.
        _chunk = _collection.getLeadingChunk();
        if (_chunk != null) {
            _chunk.getElementsAddedSignal().add(_elementsAddedHandler);
        }
    }

    /**
     * Iterates a clone of the chunk's elements and keeps their order. The result is swapped in
     * only when complete, so the adapter never exposes a half-built list.
     */
    private void reloadElements() {
        List<CollectionElement> elements = new ArrayList<>();
        if (_chunk != null) {
            // Banners are cards too, though not pages of the content view.
            for (CollectionElement element : _chunk.getElementsClone()) {
                ContentElement<?> content = element.getContentElement();
                boolean hidden = content instanceof Article && ((Article) content).hideFromBrowsePage();
                // Only cards whose template belongs to the layout can be drawn.
                if (!hidden && element.getCardTemplate() != null
                        && _distilledTemplates.get(element.getCardTemplate().getIndex()) != null) {
                    elements.add(element);
                }
            }
        }
        _elements = elements;
    }

    public CardMatrix getCardMatrix() {
        return _matrix;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    /**
     * The distilled templates by template index; filled in the background by the browse view.
     */
    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        // Every element must be filtered again against the new templates, because onBindViewHolder
        // relies on each kept element having a template in this map.
        _distilledTemplates = distilledTemplates;
        reloadElements();
        notifyDataSetChanged();
    }

    /**
     * Columns spanned by the card at the position.
     */
    public int getColumnSpan(int position) {
        // Clamps the template width to the range 1 through the matrix width, the same clamp the
        // distiller uses for the box. A width of 5 on a 3-column matrix spans 3 columns, and a
        // width of 0 spans 1.
        return Math.max(1, Math.min(_matrix.getWidth(), _elements.get(position).getCardTemplate().getWidth()));
    }

    /**
     * Rows spanned by the card at the position.
     */
    public int getRowSpan(int position) {
        // Heights of 0 or less still take one row.
        return Math.max(1, _elements.get(position).getCardTemplate().getHeight());
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card, parent, false);
        return new CardViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CollectionElement element = _elements.get(position);
        CardView cardView = holder.cardView;
        // Never null here, because reloadElements kept only elements whose template index is in
        // this map.
        cardView.setDistilledTemplate(_distilledTemplates.get(element.getCardTemplate().getIndex()));
        cardView.setParentCollectionElement(_collectionElement);
        cardView.setCollectionContext(_context);
        cardView.setCard(new Card(element));
        // Runs on every bind, so a card that scrolls away and back is counted again.
        trackImpression(element);

        // No request is made once the chunk is complete or has no next page.
        if (_chunk != null && !_chunk.isComplete() && _chunk.getNextPage() != null
                && position >= _elements.size() - LOAD_MORE_THRESHOLD) {
            _collection.loadMoreElements(_chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
        }
    }

    /**
     * Content that is not a collection, article or banner is not tracked.
     */
    private void trackImpression(CollectionElement element) {
        ContentElement<?> content = element.getContentElement();
        if (content instanceof Collection) {
            _collectionEvents.trackImpression(element);
        } else if (content instanceof Article) {
            _articleEvents.trackImpression(element);
        } else if (content instanceof Banner) {
            _bannerEvents.trackImpression(element);
        }
    }

    @Override
    public int getItemCount() {
        return _elements.size();
    }

    /**
     * Stops following the chunk.
     */
    public void release() {
        // Without this, the handler stays on the chunk's signal and keeps rebuilding and notifying
        // this adapter each time elements are added.
        if (_chunk != null) {
            _chunk.getElementsAddedSignal().remove(_elementsAddedHandler);
        }
    }
}
