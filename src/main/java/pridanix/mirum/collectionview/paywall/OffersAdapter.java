package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.R;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.entitlement.Offer;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.List;

/**
 * The OffersAdapter instantiates and synchronizes offer data with UI elements. It is responsible
 * for displaying the offer data it is given.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    private List<Offer> _offers = null;
    private final ContentElement _element;
    // Track how the view is being used so we can allow nested scrolling of the offer lists.
    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;

    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        public OffersViewHolder(View itemView) {
            super(itemView);
            // The item layout must contain these IDs, or the fields are null and binding fails.
            titleView = (TextView) itemView.findViewById(R.id.offers_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.offers_item_description);
            priceView = (TextView) itemView.findViewById(R.id.offers_item_price);
        }
    }

    /**
     * Called when the list of offers changes and will notify the Adapter to update it's offer data.
     */
    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // The list is stored as given, and every row is rebound. Later changes to the list appear
        // only after another notify.
        notifyDataSetChanged();
    }

    /**
     * Inflates and instantiates each offer item view in this list. The view instance is reused and
     * needs to be reinitialized before binding.
     */
    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be an OfferItemView, because onBindViewHolder casts itemView to it.
        View offerItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(offerItemView);
    }

    /**
     * Initializes the OfferItemView with an offer to display.
     */
    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        final int visibility;

        // A position past the current list blanks the row instead of throwing.
        if (_offers != null && position < _offers.size()) {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // A null or empty description hides the description view.
            visibility = Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE;
            holder.descriptionView.setVisibility(visibility);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);
            // The item view needs the element, offer and gesture setting to handle purchases and touches.
            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled, _executor);
        } else {
            // Holders are recycled, so stale text from a previous offer is cleared.
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
    }

    /**
     * Returns the number of offers.
     */
    @Override
    public int getItemCount() {
        // A null offer list means zero rows.
        return (_offers == null) ? 0 : _offers.size();
    }

    /**
     * Returns the view type; all offer items share one type.
     */
    @Override
    public int getItemViewType(int position) {
        // A constant type makes every holder reusable for any position.
        return 1;
    }

    /**
     * Creates the adapter for the offers of the given element.
     */
    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor) {
        // If the cached offers come back null, the adapter shows no rows until setOffers is
        // called.
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        // Retrieve any offer data currently cached.
        _offers = entitlementService.getExistingOffers(_element);
    }
}
