/*
 * Shows one drawer row, whose item view is a TextView, for a DrawerMenuItem. bindMenuItem picks
 * the label from the item's type and extra. For collection elements it asks the shared Selector
 * whether the row is selected and sets the background to match. Taps are posted to the view's
 * queue and end in CollectionActivity.onDrawerItemSelected with the bound item. select and
 * deselect track _isSelected, so the background only changes when the state actually flips.
 */
package pridanix.mirum.collectionview.drawer;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Provides a ViewHolder implementation for an item in the drawer view.
 */
public class DrawerItemHolder extends RecyclerView.ViewHolder {

    private DrawerMenuItem _menuItem;
    private Runnable _navTo;
    private boolean _isSelected = false;

    private CollectionActivity _activity;
    private Selector<CollectionElement> _selector;

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        // The Runnable reads the _menuItem field when it runs, not the parameter, so if the holder
        // is rebound before a posted tap runs, the newer item is delivered.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        //All items but the header are clickable
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting puts navigation on the view's message queue, so it runs after the
                // current touch dispatch has finished rather than inside it.
                itemView.post(_navTo);
            }
        });

        switch (menuItem.type) {
            case COLLECTION_ELEMENT:
                // A null element skips both the text and the selection update, so the row keeps
                // what it showed from its previous binding.
                CollectionElement element = (CollectionElement)menuItem.extra;
                if (element != null) {
                    ContentElement content = element.getContentElement();
                    ((TextView)itemView).setText(getContentElementText(content));
                    // Selector.isSelected compares with equals, so an equal element bound later
                    // still shows as selected.
                    if(_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            case SIGN_IN:
                // SIGN_IN rows must carry a non-null AuthenticationModel in extra, because
                // isSignedIn is called on it without a check. The label reflects sign-in state
                // only at bind time.
                AuthenticationModel authModel = (AuthenticationModel)menuItem.extra;
                if(authModel.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                } else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;

            case MY_PROJECTS:
                deselect();
                break;

            // setOnClickListener above made the view clickable, so these types, and any type not
            // listed, switch it back off. Their background is not touched here.
            case BRANDING_IMAGE:
            case DIVIDER:
            default:
                itemView.setClickable(false);
                break;
        }
    }

    /**
     * Falls back from a non-empty short title, to a non-empty title, to a per-type string
     * resource, and finally to an empty string. For example, short title "" and title "Intro" give
     * "Intro", while an Article with both empty gets the article fallback.
     */
    private String getContentElementText(ContentElement content) {

        return content.getShortTitle() != null && !content.getShortTitle().isEmpty() ?
                    content.getShortTitle() :
                (content.getTitle() != null && !content.getTitle().isEmpty() ? content.getTitle() :
                    (content instanceof Article ? itemView.getResources().getText(R.string.menu_article_fallback).toString() :
                        (content instanceof Collection ? itemView.getResources().getText(R.string.menu_collection_fallback).toString() :
                            "")));
    }

    /**
     * Does nothing if already selected, so repeated binds skip the colour lookup.
     */
    public void select() {
        if (!_isSelected) {
            _isSelected = true;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.menu_selected_item_background));
        }
    }

    /**
     * Only repaints when the row was selected. A row that was never selected keeps the background
     * from its layout.
     */
    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            int color = itemView.getResources().getColor(R.color.menu_background);
            itemView.setBackgroundColor(color);
        }
    }
}
