/*
 * Asks the user to confirm unpinning a collection, or to retry or clean up after a failed pin, and
 * then acts on the answer. showDialog stores the collection element's int id and the collection's
 * string id in the arguments. onCreateDialog reloads both, picks a message and a
 * resumeDownloadFlag from the pin state and the pin manager's current operation, and wires two
 * buttons. With the flag set, Yes pins again and No unpins; with it clear, Yes unpins and No only
 * closes. Unpinning runs on the background executor, while re-pinning is called directly from the
 * click handler.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.operation.pinning.PinCollectionOperationList;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    @Inject PinManager _pinManager;
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Static convenience method for displaying this Dialog.
     *
     * @param activity Should support FragmentManager
     */
    public static void showDialog(final Activity activity, final CollectionElement collectionElement, FilteredCollection collection) {
        FragmentManager mgr = (activity == null) ? null : activity.getFragmentManager();
        // The tag check skips the call if a pin dialog is already present, and
        // executePendingTransactions makes the new one findable right away. Both arguments must be
        // non-null, as their ids are read unconditionally.
        if (mgr != null && mgr.findFragmentByTag("PinCollectionDialog") == null) {
            final PinCollectionDialogFragment dialog = new PinCollectionDialogFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("collectionElementId", collectionElement.getId());
            bundle.putString("collectionId", collection.getId());
            dialog.setArguments(bundle);
            dialog.show(mgr, "PinCollectionDialog");
            mgr.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Injection on attach makes the pin manager, executor and database helper available to
        // onCreateDialog.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();

        // get collection element
        if (bundle == null) throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        // -1 serves as the absent marker: a bundle without the key yields -1 and throws below, so
        // an element id of -1 cannot be shown.
        Integer intId = bundle.getInt("collectionElementId", -1);
        if (intId == -1) throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        // Queries on the element table are serialized on this shared lock object.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = CollectionElement.getDao().queryForId(intId);
            } catch (SQLException e) {}
        }

        // get collection
        String s = bundle.getString("collectionId");
        if (s == null) throw new IllegalStateException("Bundle should contain a Collection Id");
        _collection = _databaseUtils.getFilteredCollection(s);

        // build the appropriate unpin/repin question
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = "";
        final Boolean resumeDownloadFlag;
        int positiveBtnCaptionResourceId = R.string.yes;
        int negativeBtnCaptionResourceId = R.string.no;

        // The branches are tested in order and the first match wins. PINNED asks to unpin and
        // names the title, PINNED_WITH_ERROR offers a retry, and anything else depends on the
        // current pin operation.
        if (_collection.isPinStateSet(pridanix.mirum.model.FilteredCollection.PinState.PINNED)) {
            resumeDownloadFlag = false;
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        } else if (_collection.isPinStateSet(pridanix.mirum.model.FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            resumeDownloadFlag = true;
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        } else {
            PinCollectionOperationList pinningOperation = _pinManager.getPinOperation(_collection);

            // A pin operation that exists and has FAILED offers a retry. No operation, or one in
            // any other state, is treated as a download in progress and offers to cancel it.
            if (pinningOperation != null && OperationState.FAILED == pinningOperation.getState()) {
                Throwable t = pinningOperation.getThrowable();

                // Only a DistributionException carrying NETWORK_UNAVAILABLE gets the no-internet
                // text. Any other throwable, including null, falls back to the content-not-found
                // text.
                if (t instanceof DistributionException && ((DistributionException) t).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    message = getResources().getString(R.string.repin_failed_collection_no_internet);
                } else {
                    message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                }

                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message, t, (t instanceof DistributionException)? ((DistributionException) t).getErrorCode() : null);
                resumeDownloadFlag = true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            } else {
                resumeDownloadFlag = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }

        // The message is parsed as HTML, so markup in the resource strings is rendered.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (resumeDownloadFlag) {
                    _pinManager.pinCollection(_collectionElement, _collection);
                } else {
                    _executor.execute(new Runnable() {
                        public void run() {
                            // The state is read when the task runs, so the cancellation event is
                            // sent only if the pin is still in progress at that moment, just
                            // before the unpin.
                            if (_collection.isPinStateSet(pridanix.mirum.model.FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                                _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                            }
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is true only after PINNED_WITH_ERROR or a FAILED operation, so only
                // then does declining do work. That unpin also runs on the executor, like the one
                // on Yes.
                if(resumeDownloadFlag) {
                    //If we have failed download, cleanup files
                    _executor.execute(new Runnable() {
                        public void run() {
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        //Center the message text
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        // This runs after show() so that the message TextView already exists when its gravity is
        // set.
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        return dialog;
    }
}
