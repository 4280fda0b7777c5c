package pridanix.mirum;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.webview.DpsSystemWebView;

/**
 * An article package whose file does not match its manifest's md5 fails on the article's splash
 * with the code's own message; once the file is mended, opening the article again downloads it
 * and shows the article. The package's manifest and the file are changed in a copy of the sample
 * content that this class's server serves.
 */
@RunWith( RobolectricTestRunner.class )
public class BrokenPackageTest
{
    private static Path _content;

    @BeforeClass
    public static void startServer() throws Exception
    {
        _content = Files.createTempDirectory( "broken" ).resolve( "content" );
        final Path from = Paths.get( "stubs/server/content" );
        try( Stream< Path > files = Files.walk( from ) )
        {
            for( Path file : (Iterable< Path >) files::iterator )
            {
                Files.copy( file, _content.resolve( from.relativize( file ).toString() ) );
            }
        }
        StandInServer.start( _content.toString() );
    }

    @Test
    public void brokenPackageFailsWithTheCodesErrorAndDownloadsAgainOnceMended() throws Exception
    {
        // The package carries the manifest the server gives for it, then one of its files changes.
        final Path manifest = _content.resolve( "package/html/manifest.xml" );
        try( InputStream in = new URL( "http://127.0.0.1:" + StandInServer.PORT + "/eds/publication/sample/Article/free/contents/manifest.xml" ).openStream() )
        {
            Files.write( manifest, in.readAllBytes() );
        }
        final Path css = _content.resolve( "package/html/style.css" );
        final byte[] original = Files.readAllBytes( css );
        Files.write( css, "body{}".getBytes( StandardCharsets.UTF_8 ) );
        final CollectionActivity activity = AppScreen.startApp();
        AppScreen.tapCard( activity, "Welcome to the harbour" );
        final String error = activity.getString( R.string.update_error_issue_list );
        AppScreen.waitFor( () -> AppScreen.texts( activity.getWindow().getDecorView() ).contains( error ) ? true : null );

        // Mended: opening the article again downloads the file again and shows the article.
        Files.write( css, original );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
        AppScreen.tapCard( activity, "Welcome to the harbour" );
        AppScreen.waitFor( () -> {
            final DpsSystemWebView web = AppScreen.find( activity.getWindow().getDecorView(), DpsSystemWebView.class );
            return web != null && shadowOf( web ).getLastLoadedUrl() != null ? web : null;
        } );
    }
}
