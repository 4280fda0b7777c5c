/*
 * Robolectric tests of the analytics opt-in, with "Analytics/ShowOptInDialog" set to "true". The
 * first test answers no and checks the stored preference, the Analytics SDK privacy status and
 * that a tracked action is dropped. It then clears the stored choice to check the default status,
 * and that an action tracked while opted in reaches the SDK. The second test destroys a screen
 * whose dialog is unanswered and answers the dialog of the next screen. Because the SDK may apply
 * a change only later, the helpers poll it for up to a second.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.utils.PreferencesService;

/**
 * Analytics opt-in with a configuration that asks for it: the dialog at the start, the
 * answer as the privacy status, tracked events reaching the analytics SDK only when opted in, and
 * how a stored choice maps to the status at the next start.
 */
@RunWith( RobolectricTestRunner.class )
public class AnalyticsOptInTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /** Each test starts the app anew; the app allows one database helper per process. */
    @Before
    public void allowAppStart() throws Exception
    {
        BrowseAndNavigateTest.allowNextAppStart();
    }

    @Test
    public void theOptInDialogSetsThePrivacyStatusAndGatesTracking() throws Exception
    {
        // Set before the activity is built, so the dialog shows at this start.
        TestSettings.set( "Analytics/ShowOptInDialog", "true" );
        final PreferencesService preferences = new PreferencesService( RuntimeEnvironment.getApplication() );
        final AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get( AnalyticsTracker.class );
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        // Three cards mean the start has finished and the dialog is up.
        AppScreen.waitForCardTitles( activity, 3 );

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue( dialog.isShowing() );
        assertEquals( activity.getString( R.string.alert_enable_tracking ),
                      ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString() );
        assertEquals( 0, hits() );

        // The negative button is the opt-out; idling the main looper runs its click handler.
        dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, waitForStatus( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT ) );
        assertEquals( false, preferences.getBoolean( PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS ) );
        assertFalse( tracker.isOptInDialogRequired() );
        // Tracked while opted out, so the zero count of hits further down shows the action was
        // dropped and not just delayed.
        tracker.trackAction( "ArticleClick" );

        // A stored choice wins at the next start; with none stored, outside preview, the user is opted in.
        tracker.setPrivacyStatus( null );
        // Re-deriving the status with the stored false keeps the user opted out.
        assertFalse( tracker.isOptedIn() );
        // Clearing the stored choice leaves only the default: opted in, with the dialog required
        // again.
        preferences.setBoolean( PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, null );
        tracker.setPrivacyStatus( null );
        assertTrue( tracker.isOptedIn() );
        assertTrue( tracker.isOptInDialogRequired() );
        assertEquals( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, waitForStatus( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN ) );
        assertEquals( 0, hits() );

        tracker.trackAction( "ArticleClick" );
        // Polls 20 times 50 ms, up to one second, for the action to reach the SDK.
        for( int i = 0; i < 20 && hits() == 0; i++ )
        {
            Thread.sleep( 50 );
        }
        assertEquals( "ArticleClick", Analytics.getTrackedActions().get( 0 ).getKey() );
    }

    @Test
    public void aNewScreenAsksAgainWhenTheFirstWentAwayUnanswered() throws Exception
    {
        TestSettings.set( "Analytics/ShowOptInDialog", "true" );
        final ActivityController< CollectionActivity > first = Robolectric.buildActivity( CollectionActivity.class ).setup();
        final AlertDialog unanswered = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue( unanswered.isShowing() );
        // The first screen goes away with its dialog never answered.
        first.pause().stop().destroy();

        Robolectric.buildActivity( CollectionActivity.class ).setup();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame( "the new screen shows no opt-in dialog of its own", unanswered, dialog );
        assertTrue( dialog.isShowing() );
        // Tapped through the dialog's window as a finger would, not with performClick.
        AppScreen.tap( dialog, dialog.getButton( DialogInterface.BUTTON_POSITIVE ) );
        assertFalse( dialog.isShowing() );
        assertEquals( true, new PreferencesService( RuntimeEnvironment.getApplication() ).getBoolean( PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS ) );
    }

    /**
     * Counts tracked actions and states together, so a state sent by the app would also count.
     */
    private static int hits()
    {
        return Analytics.getTrackedActions().size() + Analytics.getTrackedStates().size();
    }

    private static MobilePrivacyStatus waitForStatus( MobilePrivacyStatus status ) throws InterruptedException
    {
        // Returns the last status even on time-out, so the caller's assertEquals reports what the
        // SDK actually holds.
        for( int i = 0; i < 20 && Config.getPrivacyStatus() != status; i++ )
        {
            Thread.sleep( 50 );
        }
        return Config.getPrivacyStatus();
    }
}
