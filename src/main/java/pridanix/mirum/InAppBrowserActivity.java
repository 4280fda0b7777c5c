/*
 * Hosts an InAppBrowserFragment in the in_app_webview_container layout. On a fresh start it
 * creates the fragment; when the activity is recreated it reuses the one saved under the
 * "browser_fragment" key. onCreate restores or adds the fragment, and onSaveInstanceState writes
 * the reference back so the next onCreate can find it.
 */
package pridanix.mirum;

import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.webview.InAppBrowserFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class InAppBrowserActivity extends DpsActivity {
    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null) {
            addFragment();
        } else {
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState,
                                                                "browser_fragment"
                                                               );
            // getFragment gives null when the Bundle holds no fragment under the key, so a new one
            // is added rather than leaving the container empty.
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // region Fragment Methods
    private void addFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        _fragment = new InAppBrowserFragment();
        // A retained fragment keeps its instance across configuration changes instead of being
        // recreated.
        _fragment.setRetainInstance(true);
        // The same tag is used as the Bundle key in onCreate and onSaveInstanceState.
        transaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }

    // endregion
}
