package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static pridanix.mirum.PinCollectionTest.answerYes;
import static pridanix.mirum.PinCollectionTest.notificationTexts;
import static pridanix.mirum.PinCollectionTest.openMoreSignedIn;
import static pridanix.mirum.PinCollectionTest.pinButton;
import static pridanix.mirum.PinCollectionTest.pinIcon;
import static pridanix.mirum.AppScreen.waitFor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.entitlement.EntitlementService;

/**
 * A pin that fails because an article is gone from the server ends with an error and offers to pin
 * again. The server runs on a copy of the sample content.
 */
@RunWith( RobolectricTestRunner.class )
public class GoneContentPinTest
{
    private static final Path CONTENT = Paths.get( "target/gone-content" );
    private static final Path ARTICLE = CONTENT.resolve( "article/members.json" );

    @BeforeClass
    public static void startServer() throws Exception
    {
        final Path from = Paths.get( "stubs/server/content" );
        // Files.walk yields each directory before its contents, so copy creates a directory before
        // any file is copied into it.
        try( Stream< Path > files = Files.walk( from ) )
        {
            files.forEach( file -> copy( file, CONTENT.resolve( from.relativize( file ).toString() ) ) );
        }
        // Stopped before starting, so the server runs on the copied directory.
        StandInServer.stop();
        StandInServer.start( CONTENT.toString() );
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        StandInServer.stop();
    }

    @Test
    public void pinOfGoneContentEndsWithAnErrorAndIsPinnedAgain() throws Exception
    {
        final CollectionActivity activity = openMoreSignedIn();
        final EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class );
        // The pin starts only once the entitlement for com.sample.protected has been looked up.
        waitFor( () -> entitlements.getExistingEntitlement( Collections.singletonList( "com.sample.protected" ) ) );

        final Path kept = Paths.get( ARTICLE + ".kept" );
        // With the article's JSON renamed, the server cannot find it; REPLACE_EXISTING lets this
        // overwrite a .kept file left by an earlier run.
        Files.move( ARTICLE, kept, StandardCopyOption.REPLACE_EXISTING );
        pinButton( activity ).performClick();
        waitFor( () -> !pinIcon( activity ).isEnabled() );
        waitFor( () -> notificationTexts().contains( activity.getString( R.string.pin_notification_failed_content_not_found, "More to read" ) ) );

        Files.move( kept, ARTICLE );
        pinButton( activity ).performClick();
        assertEquals( activity.getString( R.string.repin_failed_collection_content_not_found ), answerYes() );
        waitFor( () -> pinIcon( activity ).isActivated() );
    }

    private static void copy( Path from, Path to )
    {
        try
        {
            if( Files.isDirectory( from ) )
            {
                Files.createDirectories( to );
            }
            else
            {
                Files.copy( from, to, StandardCopyOption.REPLACE_EXISTING );
            }
        }
        catch( IOException e )
        {
            // The lambda passed to forEach cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException( e );
        }
    }
}
