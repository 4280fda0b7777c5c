/*
 * Runs with the plain platform Application instead of the app's own, so none of the app's start
 * code runs, and checks that a string and a boolean resource resolve through the generated R class
 * to their packaged values.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith( RobolectricTestRunner.class )
@Config( application = Application.class )
public class ResourcePipelineTest
{
    @Test
    public void packagedResourcesAreReadThroughR()
    {
        final Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals( "1.0", resources.getString( R.string.viewerVersion ) );
        assertFalse( resources.getBoolean( R.bool.isPreflight ) );
    }
}
