/*
 * Registers one activity for plain-text ACTION_SEND, opens the collection screen against the
 * server StandInServer runs, taps the share button and checks the intent the activity starts. That
 * intent must be a chooser. The send intent it wraps must already name the registered component
 * and carry the card's title and share URL, joined by one space.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridanix.mirum.collectionview.CollectionActivity;

/**
 * The toolbar's share button offers the focused article's title and share URL to the apps that
 * take shared text.
 */
@RunWith( RobolectricTestRunner.class )
public class SocialShareTest
{
    /**
     * Runs once for the class. StandInServer.start returns at once while its process is still
     * alive, so other classes calling it share one server.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void shareButtonSendsTheFocusedArticleThroughAChooser() throws Exception
    {
        // Gives the shadow package manager one activity to resolve plain-text sends to, which is
        // the component the wrapped intent is expected to name.
        final ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.ShareActivity";
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() )
                .addResolveInfoForIntent( new Intent( Intent.ACTION_SEND ).setType( "text/plain" ), notes );

        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        // Waits for a card title first, so the share button has a focused article to act on.
        AppScreen.waitForCardTitles( activity, 1 );
        AppScreen.tap( activity, activity.findViewById( R.id.social_share_button ) );

        // The chooser may be started after the tap returns, so the started-activity queue is
        // polled until it yields an intent.
        final Intent chooser = AppScreen.waitFor( () -> shadowOf( activity ).getNextStartedActivity() );
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        assertEquals( "Share with", chooser.getStringExtra( Intent.EXTRA_TITLE ) );
        final Intent share = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( "org.example.notes.ShareActivity", share.getComponent().getClassName() );
        assertEquals( "Welcome to the harbour https://example.com/share/welcome", share.getStringExtra( Intent.EXTRA_TEXT ) );
    }
}
