/*
 * Pins the "More to read" sub-collection as a signed-in reader. It checks the ongoing download
 * notification, the completion notification and that the article content was fetched. It then
 * checks that, with the server stopped, the pinned collection still opens and shows as pinned. Its
 * static helpers are shared with other tests: openMoreSignedIn signs in and opens the
 * sub-collection, pinButton and pinIcon find the visible pin control, answerYes confirms the pin
 * dialog, and notificationTexts lists the texts of the posted notifications.
 */
package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pridanix.mirum.AppScreen.waitFor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.collectionview.pinning.PinNotificationService;
import pridanix.mirum.collectionview.pinning.PinView;

/**
 * Pinning the sub-collection "more" from its pin button, as the signed-in reader, who owns
 * its product.
 */
@RunWith( RobolectricTestRunner.class )
public class PinCollectionTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /**
     * The test stops the server, so it is started again after each test, even one whose assertion
     * failed.
     */
    @After
    public void backOnline() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void pinnedCollectionOpensWithTheServerStopped() throws Exception
    {
        final CollectionActivity activity = openMoreSignedIn();
        // The log's size before the pin marks where this test's requests begin, so older entries
        // are skipped below.
        final long logStart = Files.size( Paths.get( "target/stand-in-server.log" ) );
        AppScreen.tap( activity, pinButton( activity ) );

        // The ongoing notification: PinManager starts the service with it, the platform runs it
        // (the service puts it in the foreground first, and takes it away once the pin has ended).
        final Intent service = waitFor( () -> shadowOf( MainApplication.getApplication() ).getNextStartedService() );
        assertEquals( PinNotificationService.class.getName(), service.getComponent().getClassName() );
        // Robolectric only records the start request; building the service and calling
        // onStartCommand runs it as the platform would.
        Robolectric.buildService( PinNotificationService.class, service ).create().get().onStartCommand( service, 0, 1 );
        // The foreground notification travels in the intent's "notification" extra.
        final Notification progress = service.getParcelableExtra( "notification" );
        assertEquals( "More to read", progress.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
        assertEquals( activity.getString( R.string.downloading ), progress.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );

        waitFor( () -> pinIcon( activity ).isActivated() );
        assertTrue( notificationTexts().contains( activity.getString( R.string.pin_notification_completed, "More to read" ) ) );
        // Only the part of the log written since logStart is searched.
        final String requests = new String( Files.readAllBytes( Paths.get( "target/stand-in-server.log" ) ), StandardCharsets.UTF_8 ).substring( (int) logStart );
        assertTrue( requests.contains( "/Article/members/contents/index.html" ) );

        // From here on nothing can come from the server, so the titles and the activated pin have
        // to come from what the pin stored.
        StandInServer.stop();
        final CollectionActivity offline = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        AppScreen.waitForCardTitles( offline, 3 );
        openMore( offline );
        assertEquals( Arrays.asList( "Members' corner", "Lighthouse report (PDF)", "Harbour market", "Tide tables" ),
                      AppScreen.waitForCardTitles( offline, 4 ) );
        assertTrue( pinIcon( offline ).isActivated() );
    }

    static CollectionActivity openMoreSignedIn() throws Exception
    {
        // Signed in from an earlier session.
        final AuthenticationModel authentication = MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class );
        authentication.signIn( "reader@example.com", "reader1" );
        // Waits for the sign-in to finish before the activity is built, so the activity starts as
        // the signed-in reader.
        waitFor( authentication::isSignedIn );
        final CollectionActivity activity = Robolectric.buildActivity( CollectionActivity.class ).setup().get();
        // Three top cards show that the launcher has loaded before the test navigates; the
        // sub-collection then lists four titles.
        AppScreen.waitForCardTitles( activity, 3 );
        openMore( activity );
        assertEquals( Arrays.asList( "Members' corner", "Lighthouse report (PDF)", "Harbour market", "Tide tables" ),
                      AppScreen.waitForCardTitles( activity, 4 ) );
        return activity;
    }

    /**
     * Opens "more" among the top collection's pages, as a navto link to top/more does.
     */
    static void openMore( CollectionActivity activity )
    {
        activity.navigateTo( new LoadAt( LoadAt.Type.LOAD_VIA_FIND_ELEMENT, -1, new LoadAt.CollectionTarget( "top", null ),
                                         new LoadAt.ArticleTarget( "more", null ), null, null ), null );
    }

    static View pinButton( CollectionActivity activity ) throws Exception
    {
        final View pin = waitFor( () -> find( activity.getWindow().getDecorView() ) );
        // A positive width shows that the pin button has been laid out, not only added to the
        // tree.
        assertTrue( pin.getWidth() > 0 );
        return pin;
    }

    static View pinIcon( CollectionActivity activity ) throws Exception
    {
        return pinButton( activity ).findViewById( R.id.pin_icon );
    }

    private static PinView find( View view )
    {
        // isShown skips a PinView that is hidden itself or sits under a hidden parent, so only one
        // on screen is returned. The search is depth-first in child order.
        if( view instanceof PinView && view.isShown() )
        {
            return (PinView) view;
        }
        if( view instanceof ViewGroup )
        {
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
            {
                final PinView found = find( ( (ViewGroup) view ).getChildAt( i ) );
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the pin dialog, answers yes and returns its message.
     */
    static String answerYes() throws Exception
    {
        final AlertDialog dialog = waitFor( () -> {
            final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing counts, so one dismissed in an earlier step is
            // not taken.
            return latest != null && latest.isShowing() ? latest : null;
        } );
        final String message = ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString();
        AppScreen.tap( dialog, dialog.getButton( AlertDialog.BUTTON_POSITIVE ) );
        return message;
    }

    static List< String > notificationTexts()
    {
        final NotificationManager manager = (NotificationManager) MainApplication.getAppContext().getSystemService( Context.NOTIFICATION_SERVICE );
        final List< String > texts = new ArrayList<>();
        for( Notification notification : shadowOf( manager ).getAllNotifications() )
        {
            // String.valueOf turns a notification without text into the string "null" instead of
            // failing.
            texts.add( String.valueOf( notification.extras.getCharSequence( Notification.EXTRA_TEXT ) ) );
        }
        return texts;
    }
}
