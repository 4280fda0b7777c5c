/*
 * Backs the navigation drawer's RecyclerView with a profile header row first, one menu row per
 * (title, Uri) pair, and a legal row last. getItemViewType returns the layout resource ID itself,
 * so onCreateViewHolder inflates that ID directly and picks the holder subclass from it.
 * onBindViewHolder runs the same position test to fill each row. Menu rows read the dataset one
 * position behind the adapter position because of the header, so the offset and getItemCount must
 * stay in step.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.R;
import pridanix.mirum.utils.UriUtils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    /**
     * Options shown as menu rows: dataset index i is drawn at adapter position i + 1. The list is
     * held by reference, so the owner's changes appear after a notify call.
     */
    private final List<Pair<String, Uri>> _dataset;
    /**
     * Must be an Activity, because the profile row's click handler casts it to one before
     * navigating.
     */
    private final Context _context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View view) {
            super(view);
            _textView = (TextView) view.findViewById(R.id.option_text);
        }
    }

    public static class ProfileViewHolder extends ViewHolder {
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View view) {
            super(view);
            _profilePic = (ImageView) view.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) view.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) view.findViewById(R.id.drawer_profile_email);
        }
    }

    public PreflightDrawerAdapter(final List<Pair<String, Uri>> dataset, final Context context) {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with three options: getItemCount is 5, so position 0 is the profile layout, 4 is
        // the legal layout and 1 to 3 are menu layouts. With an empty dataset only the profile and
        // legal rows remain.
        return   position == 0 ? R.layout.drawer_preflight_profile_item :
                (position == getItemCount() - 1 ? R.layout.drawer_preflight_legal_item :
                 R.layout.drawer_preflight_menu_item);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        ViewHolder vh;
        if(viewType == R.layout.drawer_preflight_profile_item) {
            LinearLayout profileLayout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);
            // The holder wraps the inner layout found in the inflated view, so holder.itemView,
            // the click target, is that inner layout rather than the inflated root.
            vh = new ProfileViewHolder(profileLayout);
        } else {
            RelativeLayout optionLayout = (RelativeLayout) v.findViewById(R.id.option_layout);
            vh = new ViewHolder(optionLayout);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - replace the contents of the view with that element
        int viewType = getItemViewType(position);

        if(viewType == R.layout.drawer_preflight_profile_item) {
            ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            // The profile is read from the shared auth manager on every bind, so name and email
            // reflect whoever is signed in when the header binds.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            profileHolder._profileName.setText(profile.getDisplayName());
            profileHolder._profileEmail.setText(profile.getEmail());
            profileHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();
        }else if(viewType == R.layout.drawer_preflight_legal_item) {

        }else if(viewType == R.layout.drawer_preflight_menu_item){
            // Subtract one to skip the header; menu rows lie between 1 and the dataset size, so
            // the index stays in range.
            holder._textView.setText(_dataset.get(position - 1).first);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps the position given at bind time and looks up that
                    // option's Uri only when tapped.
                    UriUtils.handleUri(null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Two extra rows: the profile header and the legal footer.
        return _dataset.size() + 2;
    }

    // Profile picture loading is not implemented.
    private void updateProfilePicture() {
    }
}
