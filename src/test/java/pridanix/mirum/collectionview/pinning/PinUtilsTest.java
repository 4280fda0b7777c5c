/*
 * Checks PinUtils.isRecoverableException. Network, service and disk-space codes are recoverable;
 * NOT_FOUND and BAD_RESPONSE are not, unless the exception's temporary flag is set. The plain
 * Application in Config replaces the app's own application class, so only a bare context is
 * needed.
 */
package pridanix.mirum.collectionview.pinning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.operation.exceptions.DistributionException;

/**
 * Which download failures a pin keeps to retry later.
 */
@RunWith( RobolectricTestRunner.class )
@Config( application = Application.class )
public class PinUtilsTest
{
    @Test
    public void onlyFailuresOfTheDevicesSituationAreRecoverable()
    {
        final PinUtils pinUtils = new PinUtils( RuntimeEnvironment.getApplication() );
        for( ViewerExceptionCode code : new ViewerExceptionCode[] { ViewerExceptionCode.NETWORK_UNAVAILABLE, ViewerExceptionCode.SERVICE_UNAVAILABLE,
                ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, ViewerExceptionCode.NO_FREE_DISK_SPACE } )
        {
            // The code's name is the assertion message, so a failure names the code.
            assertTrue( code.name(), pinUtils.isRecoverableException( failure( code ) ) );
        }
        assertFalse( pinUtils.isRecoverableException( failure( ViewerExceptionCode.NOT_FOUND ) ) );
        assertFalse( pinUtils.isRecoverableException( failure( ViewerExceptionCode.BAD_RESPONSE ) ) );
        final DistributionException temporary = failure( ViewerExceptionCode.BAD_RESPONSE );
        // temporary is a public field set after construction, and it turns an otherwise
        // unrecoverable code recoverable.
        temporary.temporary = true;
        assertTrue( pinUtils.isRecoverableException( temporary ) );
    }

    private static DistributionException failure( ViewerExceptionCode code )
    {
        // Every failure carries status 404 and the same message, so differing verdicts come only
        // from the code or the temporary flag.
        return new DistributionException( code, "Download failed. ", null, null, 404 );
    }
}
