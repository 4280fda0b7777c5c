package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.preflight.PreflightPublication;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import javax.inject.Inject;

/******************************
 * class: PreflightProjectsAdapter
 *
 * This RecyclerView.Adapter class is required for the recyclerview to show the information.
 ******************************/

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Dependencies

    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;


    /**
     * Entries are MasterAccount headers, PreflightPublication cards, or the two placeholder
     * classes below. getItemViewType picks the layout from each entry's class, so a new entry type
     * needs a new view type.
     */
    private List<Object> _items;
    private Activity _context;

    public PreflightProjectsAdapter(Activity context, List<Object> items) {
        this._context = context;
        this._items = items;
        // setup dependencies with dagger
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // These numbers must match getItemViewType and PreflightSpanSizeLookup, which gives a
        // single column only to type 1.
        switch (viewType) {
            // the project header
            case 0:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_header, parent, false);
                holder = new AccountViewHolder(headerView);
                break;
            // an actual project to show
            case 1:
                View projectView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_card, parent, false);
                holder = new PublicationViewHolder(projectView);
                break;
            // the error message cards
            case 2:
            // Both placeholders share one layout. onBindViewHolder picks the message.
            case 3:
                View errorView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_project_error, parent, false);
                holder = new ErrorViewHolder(errorView);
                break;
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                holder = null;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = _items.get(position);
        // The casts below rely on the view type coming from the class of this same entry, as
        // getItemViewType sets it.
        switch (getItemViewType(position)) {
            case 0:
                AccountViewHolder accountHolder = (AccountViewHolder)holder;
                MasterAccount account = (MasterAccount)item;
                accountHolder.accountView.setText(account.getTitle());
                break;
            case 1:

                // pull in the publication object & populate the view
                PublicationViewHolder publicationHolder = (PublicationViewHolder)holder;
                // This is final because the click listener captures it. Each bind replaces the
                // listener, so a recycled card launches the publication it was bound to last.
                final PreflightPublication publication = (PreflightPublication) item;
                publicationHolder.nameView.setText(publication.getTitle());

                // set up the on click handler
                publicationHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // update the main publication with the one we're going to about to launch
                        MainApplication.setPublication(publication.getEdsPublication());
                        // store the preferences for this publication for next time
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        // follow through with the move
                        PreflightNavigator.goToCollectionActivity(_context);
                    }
                });

                // link the view and publication together, and load the logo
                publicationHolder.setPublication(publication);

                // if the publication hasn't been returned, get a new one and the model will repopulate
                if (!publication.isRecent()) {
                    publication.refreshEdsPublication();
                }
                break;

            // account error instructions to the user
            case 2:
                ErrorViewHolder accountErrorHolder = (ErrorViewHolder)holder;
                accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;

            // project error instructions to the user
            case 3:
                ErrorViewHolder projectErrorHolder = (ErrorViewHolder)holder;
                projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Starts as 0, the header type. An entry of any other class is logged and still reports 0.
        int viewType = 0;
        Object item = _items.get(position);
        if (!(item instanceof MasterAccount)) {
            if (item instanceof PreflightPublication) {
                viewType = 1;
            } else
            if (item instanceof NoAccountsError) {
                viewType = 2;
            } else
            if (item instanceof NoProjectsError) {
                viewType = 3;
            } else {
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
            }
        }
        return viewType;
    }


    // Place holder objects to show when the preflight model does not return items
    static class NoProjectsError {}
    static class NoAccountsError {}


    // snips on each item in the list


    /******************************
     * ViewHolder: PublicationViewHolder
     *
     * This is the view snip in the list to show logo and title
     ******************************/

    private class PublicationViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView logoView;

        // temp holding object, so the underlying model can blow out safely
        private PreflightPublication _publication;

        // handler to listen for when the logo updates, so it can replace the placeholder
        // as that loads asynchronously
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                // A null href leaves the current image as it is.
                if (data != null) {
                    // temp holding object in case the underlying preflight publication changes from underneath us
                    final PreflightPublication publicationAtRequestTime = _publication;

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // make sure the logo hasn't changed (due to view recycling) for this view
                            if (_publication == publicationAtRequestTime) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };

        public PublicationViewHolder(View v) {
            super(v);
            nameView = (TextView)  v.findViewById(R.id.project_name);
            logoView = (ImageView) v.findViewById(R.id.project_logo);
        }

        // adds a publication to the view. it starts showing the placeholder then refreshes that out
        // once the publication updates
        private void setPublication(PreflightPublication publication) {

            // no longer worry about the existing holding object once the new one arrives
            if (_publication != null) {
                // Detach from the previous publication first, or its logo changes would keep
                // reaching this recycled holder.
                _publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);
            }

            // set the temp object and make sure it fires if the logo changes
            _publication = publication;
            // publication must not be null here.
            _publication.getLogoHrefChangedSignal().add(_logoChangedHandler);

            // set the default placeholder
            logoView.setImageResource(R.drawable.preflight_placeholder);

            // if there is a link to a logo, load it, otherwise set to an empty picture
            if (_publication.getLogoHref() != null) {
                loadLogo();
            } else {
                // This cancels any load still running for the previous publication, so its image
                // cannot land on this card after the placeholder is set.
                Glide.clear(logoView);
            }
        }

        // actually calls for the logo to show
        private void loadLogo() {
            // Glide.with rejects a destroyed Activity, so the load is skipped once the screen is
            // gone.
            if (!_context.isDestroyed()) {
                Glide
                        .with(_context)
                        .load(_settingsService.createDeliveryUrlOnUiThread(_publication.getLogoHref()))
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(logoView);  // then place it in the image view
            }
        }
    }

    /******************************
     * ViewHolder: AccountViewHolder
     *
     * This is the view to show a new account header.
     ******************************/

    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountView;

        public AccountViewHolder(View v) {
            super(v);
            accountView = (TextView) v.findViewById(R.id.account_name);
        }
    }

    /******************************
     * ViewHolder: ErrorViewHolder
     *
     * This is shown when there is nothing else to show
     ******************************/

    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;
        public ErrorViewHolder(View v) {
            super(v);
            descriptionView = (TextView) v.findViewById(R.id.error_description);
            // make sure the links are interacted with
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
