package pridanix.mirum.placeholder;

import pridanix.mirum.utils.DpsActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The development screen opened by the drawer's test entry. It shows one of the test fragments
 * (developer switches, download manager, SD card browser) in the content area; the options menu
 * switches between them.
 */
public class TestActivity extends DpsActivity
{
    private static final String[] PAGE_TITLES = { "Developer settings", "Download task", "SD card browser" };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the page that was shown.
        if (savedInstanceState == null)
        {
            showPage(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        for (int i = 0; i < PAGE_TITLES.length; i++)
        {
            menu.add(Menu.NONE, i, i, PAGE_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() >= 0 && item.getItemId() < PAGE_TITLES.length)
        {
            showPage(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPage(int page)
    {
        final Fragment fragment;
        switch (page)
        {
            case 1:
                fragment = new TestDpsDownloadTaskFragment();
                break;
            case 2:
                fragment = new SdcardBrowserFragment();
                break;
            default:
                fragment = new TestSettingsFragment();
                break;
        }
        setTitle(PAGE_TITLES[page]);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
