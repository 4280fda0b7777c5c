/*
 * In the configuration set by the mcc998 qualifier, the test starts the app, clicks options menu
 * items by id in a fixed order, and checks what each step leaves: the network log file, the
 * performance metrics file with a stamp written by the test, the performance log flag, and the
 * coverage file, all in the app's external files directory. Then it opens the drawer's Test
 * Activity entry and checks that the started intent leads to TestActivity showing
 * TestSettingsFragment. The order of the clicks matters, since each file check depends on the
 * clicks before it.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.placeholder.TestActivity;
import pridanix.mirum.placeholder.TestSettingsFragment;
import pridanix.mirum.utils.PerformanceLogger;

/**
 * A performance build offers the performance and network logs and the coverage report in the
 * options menu and the test activity in the drawer.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "mcc998" )
public class DeveloperToolsTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void performanceBuildOffersThePerformanceLogAndTheTestActivity() throws Exception
    {
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppScreen.waitForCardTitles( activity, 1 );

        // Items are clicked by id; the stamp below has to come after these two clicks for the
        // later metrics check to find it.
        shadowOf( activity ).clickMenuItem( 4 );
        shadowOf( activity ).clickMenuItem( 1 );
        PerformanceLogger.timeStamp( "CHECK", "stamped by the test" );
        // The network log takes the stamped requests alone.
        shadowOf( activity ).clickMenuItem( 5 );
        final String network = new String( Files.readAllBytes( new File( activity.getExternalFilesDir( null ), "network_log.txt" ).toPath() ), StandardCharsets.UTF_8 );
        // The log must hold at least one request URL and not the stamp, so stamps stay out of it.
        assertTrue( network, network.contains( " url=http://" ) && !network.contains( "CHECK" ) );
        shadowOf( activity ).clickMenuItem( 3 );
        final File metrics = new File( activity.getExternalFilesDir( null ), "performance_metrics.txt" );
        // The stamp appears as its label, then its message, each followed by a comma and a space.
        assertTrue( new String( Files.readAllBytes( metrics.toPath() ), StandardCharsets.UTF_8 ).contains( "CHECK, stamped by the test, " ) );
        shadowOf( activity ).clickMenuItem( 4 );
        // Clicking item 4 a second time leaves no metrics file behind.
        assertFalse( metrics.exists() );
        shadowOf( activity ).clickMenuItem( 2 );
        assertFalse( PerformanceLogger.isPerformanceLogEnabled );
        // Without a coverage agent in the build the report only logs.
        shadowOf( activity ).clickMenuItem( 6 );
        assertFalse( new File( activity.getExternalFilesDir( null ), "coverage.ec" ).exists() );

        AppScreen.openDrawer( activity );
        AppScreen.tap( activity, AppScreen.findText( activity.getWindow().getDecorView(), "Test Activity" ) );
        final Intent intent = shadowOf( activity ).getNextStartedActivity();
        assertEquals( TestActivity.class.getName(), intent.getComponent().getClassName() );
        // Robolectric only records the started intent, so a TestActivity is built from that intent
        // to check its title and content fragment.
        final TestActivity testActivity = Robolectric.buildActivity( TestActivity.class, intent ).setup().get();
        assertEquals( "Developer settings", testActivity.getTitle() );
        assertTrue( testActivity.getSupportFragmentManager().findFragmentById( android.R.id.content ) instanceof TestSettingsFragment );
    }
}
