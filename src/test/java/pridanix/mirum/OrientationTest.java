/*
 * Checks DeviceUtils.setOrientation against the ScreenOrientation/Phone setting on a portrait
 * screen. The launcher requests landscape when it is created, and it loads its cards once the
 * qualifiers say landscape. Later calls return true only when landscape is asked for. An
 * initialOrientation extra in the launch intent is honoured, and it is still applied after the
 * extra is gone.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.utils.DeviceUtils;

/**
 * Orientation lock: the launcher locks the screen as the settings say, and rotates when
 * that differs from the screen (portrait here); a launch's initialOrientation wins from then on.
 */
@RunWith( RobolectricTestRunner.class )
public class OrientationTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void theScreenIsLockedAsTheSettingsSay() throws Exception
    {
        TestSettings.set( "ScreenOrientation/Phone", "landscape" );
        final ActivityController< CollectionActivity > controller = Robolectric.buildActivity( CollectionActivity.class ).create();
        // Only create has run, so the requested orientation was set during onCreate, before the
        // activity is shown.
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, controller.get().getRequestedOrientation() );

        // The device turns the screen as asked; the launcher then recreates itself and shows its cards.
        RuntimeEnvironment.setQualifiers( "+land" );
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper( 10, TimeUnit.MILLISECONDS );
        final CollectionActivity activity = controller.get();
        assertEquals( "Welcome to the harbour", AppScreen.waitForCardTitles( activity, 1 ).get( 0 ) );
        // Back to portrait, so each setOrientation call below is judged against a portrait screen.
        RuntimeEnvironment.setQualifiers( "+port" );

        final DeviceUtils deviceUtils = MainApplication.getApplication().getApplicationGraph().get( DeviceUtils.class );
        // The mixed-case value still counts as landscape.
        TestSettings.set( "ScreenOrientation/Phone", "LandScape" );
        assertTrue( deviceUtils.setOrientation( activity ) );
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation() );
        // Every other value, including a missing one, gives false and a request for user portrait.
        // The loop leaves the phone setting null.
        for( String other : new String[] { "portrait", "upside down", null } )
        {
            TestSettings.set( "ScreenOrientation/Phone", other );
            assertFalse( deviceUtils.setOrientation( activity ) );
            assertEquals( ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation() );
        }

        // The tablet setting is not the phone's.
        TestSettings.set( "ScreenOrientation/Tablet", "landscape" );
        assertFalse( deviceUtils.setOrientation( activity ) );

        activity.setIntent( new Intent().putExtra( "initialOrientation", "landscape" ) );
        assertTrue( deviceUtils.setOrientation( activity ) );
        activity.setIntent( new Intent() );
        // The phone setting is still null here, so the landscape result can only come from the
        // earlier intent's extra.
        assertTrue( deviceUtils.setOrientation( activity ) );
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation() );
    }
}
