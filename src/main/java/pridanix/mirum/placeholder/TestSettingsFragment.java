package pridanix.mirum.placeholder;

import pridanix.mirum.MainApplication;
import pridanix.mirum.utils.PreferencesService;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import javax.inject.Inject;

/**
 * Development screen with the developer switches as a checkable list. A tap toggles the row (the
 * list's own multiple-choice mode); the changed switches are written to the preferences when the
 * screen pauses. A switch the developer did not touch keeps its stored (or unset) value.
 */
public class TestSettingsFragment extends ListFragment
{
    private static final String[] DEVELOPER_SWITCHES = {
            "EnableExtensibility",
            "DisableCardPrefetch",
            "EnablePdfHyperlinkOutliner",
            "SkipCollectionBrowsePage"
    };

    @Inject
    PreferencesService _preferencesService;

    /**
     * The state each row had when it was last loaded or written.
     */
    private final boolean[] _storedStates = new boolean[DEVELOPER_SWITCHES.length];

    /**
     * Created by TestActivity with the no-argument constructor, so it injects itself.
     */
    public TestSettingsFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice,
                DEVELOPER_SWITCHES));

        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new TestSettingsFragmentItemClickListener(this));
        for (int i = 0; i < DEVELOPER_SWITCHES.length; i++)
        {
            _storedStates[i] = _preferencesService.getBoolean(DEVELOPER_SWITCHES[i], false);
            listView.setItemChecked(i, _storedStates[i]);
        }
    }

    @Override
    public void onPause()
    {
        final ListView listView = getListView();
        for (int i = 0; i < DEVELOPER_SWITCHES.length; i++)
        {
            final boolean checked = listView.isItemChecked(i);
            if (checked != _storedStates[i])
            {
                _preferencesService.setBoolean(DEVELOPER_SWITCHES[i], checked);
                _storedStates[i] = checked;
            }
        }
        super.onPause();
    }
}
