/*
 * A click listener tied to a TestSettingsFragment; it keeps a reference to the fragment and does
 * nothing when an item is clicked.
 */
package pridanix.mirum.placeholder;

import android.view.View;
import android.widget.AdapterView;

class TestSettingsFragmentItemClickListener implements AdapterView.OnItemClickListener
{

    /**
     * Set once by the constructor.
     */
    final TestSettingsFragment fragment;

    TestSettingsFragmentItemClickListener(TestSettingsFragment testSettingsFragment) { fragment = testSettingsFragment; }

    // Item clicks are ignored
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

}
