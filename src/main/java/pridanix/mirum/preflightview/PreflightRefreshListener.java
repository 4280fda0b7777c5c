package pridanix.mirum.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

/******************************
 * class: PreflightRefreshListener
 *
 * says what to do when the user swipes down on the list of projects
 ******************************/

class PreflightRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final PreflightProjectsFragment fragment;

    PreflightRefreshListener(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // _preflightModel is read at swipe time, so it only has to be injected before the first
        // swipe.
        fragment._preflightModel.refreshAccounts();
    }
}
