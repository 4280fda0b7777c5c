package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.preflight.PreflightPublication;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.AmasParser;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Preflight view model that refreshes the account list (via validating the AMAS permissions)
 */
@Singleton
public class PreflightModel {

    /**
     * Static field, filled by PreflightModel$$StaticInjection rather than by the instance adapter.
     * It must be set before the first instance is constructed, because the constructor calls
     * createSignal on it.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AmasParser _amasParser;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Created once in the constructor. Every refresh dispatches on this same signal, so listeners
     * can subscribe once.
     */
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    private List<MasterAccount> _accounts = null;

    /**
     * True while a permissions request is in flight. refreshAccounts ignores calls made while it
     * is set.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);

    private AlertDialog _alertDialog = null;

    /**
     * Injects itself from the application graph, so _signalFactory and _entityFactory are usable
     * in this constructor. The adapter's get() injects the members again afterwards. Starting from
     * the persisted accounts lets permission checks work before the first refresh finishes.
     */
    public PreflightModel() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        // Get persisted preflight accounts
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    /**
     * Get the signal that a PreflightModel refresh has been completed. The list of MasterAccounts is dispatched with it.
     *
     * @return SignalImpl instance that broadcasts to listeners that a PreFlightModel refresh has been completed.
     */
    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    /**
     * Get the list of MasterAccounts available to the current user.
     *
     * @return List of MasterAccounts
     */
    @SuppressWarnings("PMD.MethodReturnsInternalArray")
    public List<MasterAccount> getAccounts() {
        // Returns the live field, not a copy. setAccounts replaces it wholesale, and it may be
        // null.
        return _accounts;
    }

    /**
     * Call this method once we already have a Adobe Access token. This will call AMAS permission endpoints and parse permissions.
     * When successfully completed, we store the Master accounts in memory and database and send out a "completed signal"
     */
    public void refreshAccounts() {
        // don't allow multiple calls to AMAS permissions if already in process.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            // get the current Adobe access token
            AdobeAuthIdentityManagementService adobeManager = AdobeAuthIdentityManagementService.getSharedInstance();
            // Read on the calling thread before handing off, so the request uses the token current
            // at call time.
            final String token = adobeManager.getAccessToken();

            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Request.Builder requestBuilder =
                                _httpUtils.createRequestBuilder()
                                        .url(_settingsService.getAuthEndpoint() + "/permissions")
                                        .addHeader("Authorization", "Bearer " + token)
                                        .addHeader("x-dps-api-key", "dps-int-Android-previewer");

                        Request request = OkHttp2Instrumentation.build(requestBuilder);

                        OkHttpClient http = _httpUtils.getHttpClient();

                        Call call = OkHttp2Instrumentation.newCall(http, request);
                        Response response = call.execute();

                        // The body is closed in the finally block on every path, including
                        // non-success codes.
                        ResponseBody result = response.body();
                        try {
                            if (response.isSuccessful()) {

                                ArrayList<MasterAccount> fetchedAccounts =
                                        _amasParser.parsePermissionResponse(result.byteStream());

                                // Reconcile each master account's publication permissions
                                if (fetchedAccounts != null) {
                                    for (MasterAccount masterAccount : fetchedAccounts) {

                                        // List of Master Account publications, sorted
                                        List<PreflightPublication> sortedPublicationList = masterAccount.getPublications();
                                        // Sorting comes before filtering, so the publications that
                                        // survive keep their sorted order.
                                        Collections.sort(sortedPublicationList);

                                        // Only include publications per master account for which the user has
                                        // at least one of the following permissions:
                                        // producer_content_add, producer_content_delete, producer_content_view,
                                        // producer_content_publish, producer_preview, producer_layout_add,
                                        // producer_layout_delete, producer_layout_view, producer_layout_publish
                                        // *Note* MasterAccount permissions that grant master_admin are exempt
                                        List<String> acceptablePublicationPermissions = Arrays.asList(
                                                "producer_content_add",
                                                "producer_content_delete",
                                                "producer_content_view",
                                                "producer_content_publish",
                                                "producer_preview",
                                                "producer_layout_add",
                                                "producer_layout_delete",
                                                "producer_layout_view",
                                                "producer_layout_publish");

                                        // Accounts granting master_admin keep every publication.
                                        // For other accounts, a publication survives only if its
                                        // permissions share at least one entry with the list
                                        // above. For example, ["producer_preview"] is kept, while
                                        // an empty permission list is removed.
                                        if (!masterAccount.getPermissions().contains("master_admin")) {
                                            for (Iterator<PreflightPublication> iter = sortedPublicationList.iterator();
                                                    iter.hasNext(); ) {

                                                PreflightPublication account = iter.next();
                                                // Remove all publications which don't include any of the acceptable
                                                // publication permissions
                                                if (Collections.disjoint(
                                                        account.getPermissions(), acceptablePublicationPermissions)) {
                                                    // Removes through the iterator so the loop can keep
                                                    // walking the same list.
                                                    iter.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                // A null parse result also reaches here, which clears both the
                                // in-memory list and the table.
                                setAccounts(fetchedAccounts);
                            } else {
                                // if HTTP_NOT_FOUND is returned, clear the master accounts
                                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    // Only 404 clears the accounts; other failure codes keep the
                                    // current list.
                                    setAccounts(null);
                                }

                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            if (result != null) {
                                try {
                                    result.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } catch (IOException e) {
                        // On a network failure the current accounts stay unchanged, and the signal
                        // below still fires.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } catch (RuntimeException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to process AMAS permissions");
                    }

                    // notify listeners that their MasterAccounts may have changed
                    _accountsListRefreshed.dispatch(_accounts);
                    // Cleared only after dispatch, so a new refresh cannot start before listeners
                    // have seen this one's result. A call made during dispatch is dropped, not
                    // queued.
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    /**
     * Checks whether or not the current user has the proper permissions
     * to view the given publication.
     *
     * @param publicationId Unique identifier for the publication whose view permissions we're checking
     * @return Whether or not we have permission to view the publication
     */
    public boolean isPublicationViewPermitted(String publicationId) {
        // If we don't have a publication to check or a list of permitted publications
        // then by default, we don't have permission to view the publication
        if (publicationId == null || _accounts == null || _accounts.isEmpty()) {
            return false;
        }

        // Loop through all permitted publications. If one of them matches
        // the current publication ID, then we've got permission to view it
        for (MasterAccount masterAccount : _accounts) {
            // Only publications left after the filtering in refreshAccounts are listed here. A
            // publication removed by that filter is therefore not viewable, even though its
            // account has it.
            for (PreflightPublication preflightPublication : masterAccount.getPublications()) {
                if (preflightPublication.getId().equals(publicationId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Displays an alert dialog informing the user that they no longer have access
     * to whatever they are currently trying to view.
     */
    public void showRevokeAccessPrompt(final Activity activity) {
        // Built once per activity and reused; later calls from that activity only re-show it if it
        // is hidden. The dialog and its OK handler stay bound to the activity it was built for.
        if (_alertDialog == null || _alertDialog.getOwnerActivity() != activity) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));

            builder.setPositiveButton(
                    R.string.alert_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the stored orientation and publication before leaving the
                            // screen.
                            _preferencesService.setString("PreflightOrientation", null);
                            _preferencesService.setString("PreflightPublication", null);
                            PreflightNavigator.goToDrawerActivity(activity);
                            _alertDialog = null;
                        }
                    });

            // don't allow it to be canceled.
            builder.setCancelable(false);
            _alertDialog = builder.show();
            _alertDialog.setOwnerActivity(activity);
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }

    /**
     * Deletes all {@link MasterAccount}s from memory and the local DB.
     */
    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * Replaces the accounts in both stores, in this order: empty the table, queue each account for
     * background persistence, then update memory. A null list leaves the table empty and _accounts
     * null. Persistence is asynchronous, so the table can lag the in-memory list.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        try {
            // Clears only when the table exists. An SQLException is logged, and the new accounts
            // are still stored.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        if (accounts != null) {
            for (MasterAccount a : accounts) {
                a.backgroundPersist();
            }
        }

        _accounts = accounts;
    }

}
