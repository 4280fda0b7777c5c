package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.preflight.PreflightPublication;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/******************************
 * class: PreflightProjectsFragment
 *
 * The project list of the preflight drawer activity: one header per master account followed by
 * the projects (publications) it may preview, in a grid that pull-to-refresh reloads from AMAS.
 ******************************/

public class PreflightProjectsFragment extends Fragment {

    /**
     * A project card needs about this much width; the grid gets as many columns as fit.
     */
    private static final int CARD_MIN_WIDTH_DP = 240;

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreflightModel _preflightModel;

    /**
     * Read by PreflightSpanSizeLookup for the view type of each position.
     */
    PreflightProjectsAdapter _projectsAdapter;

    /**
     * The adapter keeps this list; showProjectView refills it in place.
     */
    private final List<Object> _items = new ArrayList<Object>();
    private SwipeRefreshLayout _refreshLayout = null;

    private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler =
            new Signal.Handler<List<MasterAccount>>() {
                @Override
                public void onDispatch(List<MasterAccount> accounts) {
                    // Dispatched on the model's background thread; the views change on the UI thread.
                    _threadUtils.runOnUiThread(new PreflightShowProjectViewTask(PreflightProjectsFragment.this));
                }
            };

    /**
     * The activity creates this fragment with the no-argument constructor, so it injects itself.
     */
    public PreflightProjectsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int columns = Math.max(1, getResources().getConfiguration().screenWidthDp / CARD_MIN_WIDTH_DP);

        final RecyclerView recyclerView = new RecyclerView(getActivity());
        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new PreflightSpanSizeLookup(this, columns));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(_projectsAdapter);

        _refreshLayout = new SwipeRefreshLayout(getActivity());
        _refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _refreshLayout.setOnRefreshListener(new PreflightRefreshListener(this));
        return _refreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);

        // Show the stored accounts at once, then ask AMAS for the current permissions.
        showProjectView();
        _refreshLayout.setRefreshing(true);
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onPause() {
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        _refreshLayout = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the list from the model's accounts: each account's header and its projects, a
     * "no projects" card under an account without any, or a single "no accounts" card. Must run on
     * the UI thread.
     */
    void showProjectView() {
        if (_refreshLayout == null) {
            // The view went away before this posted update ran.
            return;
        }

        _items.clear();
        final List<MasterAccount> accounts = _preflightModel.getAccounts();
        if (accounts == null || accounts.isEmpty()) {
            _items.add(new PreflightProjectsAdapter.NoAccountsError());
        } else {
            for (MasterAccount account : accounts) {
                _items.add(account);
                final List<PreflightPublication> publications = account.getPublications();
                if (publications == null || publications.isEmpty()) {
                    _items.add(new PreflightProjectsAdapter.NoProjectsError());
                } else {
                    _items.addAll(publications);
                }
            }
        }
        DpsLog.d(DpsLogCategory.PREFLIGHT, "Showing %d project list items", _items.size());

        _projectsAdapter.notifyDataSetChanged();
        _refreshLayout.setRefreshing(false);
    }
}
