package pridanix.mirum;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity answers getCurrentFocus() only with a view a test handed it, never with
 * the view its window holds in focus; this one answers as the platform does, from the window.
 * Registered for every test in robolectric.properties.
 */
@Implements( Activity.class )
public class WindowFocusShadowActivity extends ShadowActivity
{
    @Implementation
    @Override
    protected View getCurrentFocus()
    {
        return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
    }
}
