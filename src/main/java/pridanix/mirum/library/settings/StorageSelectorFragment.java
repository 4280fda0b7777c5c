/*
 * Shows a dialog that lists storage locations and saves the one the user taps as the selected
 * location. refreshUi fetches the locations on a background executor and hands them to the UI
 * thread. The list adapter then reads them through the shared _locations field. Between onCreate
 * and onDestroy the fragment listens for storage changes and reloads the list on each one. A tap
 * writes the volume id and capacity to StorageUtils and closes the dialog.
 */
package pridanix.mirum.library.settings;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.StorageLocation;
import pridanix.mirum.utils.StorageUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;
    @Inject BackgroundExecutor _executor;

    /**
     * Reloads the list each time a storage change is signalled.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void result) {
            refreshUi();
        }
    };

    public StorageSelectorFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the removal in onDestroy, so the signal does not keep a handler for a
        // destroyed fragment.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists, because refreshUi posts its result
        // through getActivity.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup the custom result layout
        ListView resultView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
        resultView.setAdapter(_storageAdapter);
        resultView.setOnItemClickListener(this);
        // Construct our dialog with title
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(resultView);
        AlertDialog dialog = builder.create();
        // A tap outside the dialog cancels it and leaves the selection unchanged.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView does not deliver clicks on rows the adapter reports as disabled, and isEnabled
        // allows only writable locations.
        StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

        if (location.isInternal()) {
            // Internal storage is recorded as null for both values, which is what getView later
            // compares against.
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }

        // Allows the dialog to close even after the activity has saved its state, where a plain
        // dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void refreshUi() {
        // Locations are loaded off the UI thread; _locations is assigned and the adapter is
        // notified on the UI thread. If the fragment is detached by then, nothing is posted.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<StorageLocation> locations = _storageUtils.getLocations();

                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

//----------------------------------------------------
// LIST VIEW ADAPTER /
//----------------------------------------------------

    BaseAdapter _storageAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns 0 until the first background load completes, so getItem is not asked for a
            // row before _locations is set.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public Object getItem(int position) {
            return _locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: the ViewHolder kept in the view's tag avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.text1);
                holder.sizeView = (TextView)convertView.findViewById(R.id.text2);
                holder.radioButton = (RadioButton)convertView.findViewById(R.id.radio);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            StorageLocation location = (StorageLocation) getItem(position);
            if (location.isInternal()) {
                holder.titleView.setText(R.string.storage_location_internal);
            }
            else {
                // The two parts of the readable total size fill the format string's placeholders
                // in order.
                holder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            if (location.canWrite()) {
                holder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // Alpha is set in both branches because a recycled row keeps the value from its
                // previous use.
                convertView.setAlpha(1.0f);
            }
            else {
                holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                convertView.setAlpha(0.4f);
            }

            // Objects.equal treats two nulls as equal, so after internal is chosen (stored id
            // null) any location whose volume id is null is checked. Both branches set the button
            // because recycled rows keep their old state.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows for unwritable locations are shown dimmed and cannot be chosen.
            return ((StorageLocation) getItem(position)).canWrite();
        }
    };

    /**
     * Assigned only on the UI thread, where the adapter also reads it; it stays null until the
     * first load finishes.
     */
    private List<StorageLocation> _locations;

    /**
     * Caches the three child views of one row.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
