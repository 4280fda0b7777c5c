package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.UriUtils;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Hosts the preflight projects list beside a drawer. The drawer shows a profile row, one row per
 * entry in _drawerOptions, and a legal row.
 */
public class PreflightDrawerActivity extends DpsActivity {

    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    private Toolbar _toolbar;
    private ActionBarDrawerToggle _drawerToggle;
    private TextView _title;

    private List<Pair<String, Uri>> _drawerOptions;
    private PreflightDrawerAdapter _drawerAdapter;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Injection runs in the constructor, so _preferencesService is set before any lifecycle
     * callback, including onResume, reads it.
     */
    public PreflightDrawerActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        // The order of entries is the order of the menu rows. The adapter shows entry i at
        // position i + 1, between the profile row and the legal row.
        _drawerOptions = new ArrayList<Pair<String, Uri>>();
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        // improve performance by indicating the _drawerList will not change size
        _drawerList.setHasFixedSize(true);
        // set up the _drawerList's list view with items and click listener
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this list reference, so any later change to _drawerOptions shows on
        // the next notifyDataSetChanged.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's own title is hidden because _title shows the title text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        _drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                _drawerLayout,         /* DrawerLayout object */
                _toolbar,  /* nav drawer image to replace 'Up' caret */
                R.string.openDrawer,  /* "open drawer" description for accessibility */
                R.string.closeDrawer  /* "close drawer" description for accessibility */
        );

        _drawerToggle.setDrawerIndicatorEnabled(true);

        // Without this listener the toggle icon would not follow the drawer as it opens and
        // closes.
        _drawerLayout.setDrawerListener(_drawerToggle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        //This will always be called on the initial call of this Activity
        PreflightProjectsFragment fragment = new PreflightProjectsFragment();
        // This runs on every onCreate, including re-creation. Using replace leaves the container
        // with a single projects fragment.
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.preflight_fragment_container, fragment, "projects_fragment_tag");
        trans.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved publication sends the user straight on to the collection activity. This check
        // and the sign-in check below can both fire in the same resume.
        if (_preferencesService.getString("PreflightPublication") != null) {
            PreflightNavigator.goToCollectionActivity(this);
        }
        //If the user is NOT signed in (in this case, we're signed out), then we switch over to the LoginActivity
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // The adapter is detached first, so the notifyDataSetChanged below rebinds nothing,
            // including the profile row that reads the signed-in user's profile.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        }

        // Rebinding refreshes the profile row's name and email for the current user.
        _drawerAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only when the drawer is closed does back leave the
        // activity.
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
