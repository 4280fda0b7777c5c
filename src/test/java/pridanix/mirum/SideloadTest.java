package pridanix.mirum;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;

/**
 * Developers preview article folders on the device.
 */
@RunWith( RobolectricTestRunner.class )
public class SideloadTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void sideloadedFolderOpensAsAnArticle() throws Exception
    {
        // A folder holding an article package, as the delivery service serves it.
        final File folder = new File( RuntimeEnvironment.getApplication().getExternalFilesDir( null ), "sideload/harbour" );
        // Creates the parent folders as well; Files.copy without a replace option fails if a
        // target file already exists.
        folder.mkdirs();
        for( String file : new String[]{ "manifest.xml", "index.html" } )
        {
            // Only these two files are fetched, from the server's delivery path for the free
            // article's contents.
            try( InputStream in = new URL( "http://127.0.0.1:" + StandInServer.PORT
                                           + "/eds/publication/sample/Article/free/contents/" + file ).openStream() )
            {
                Files.copy( in, new File( folder, file ).toPath() );
            }
        }
        final ActivityController< CollectionActivity > controller = Robolectric.buildActivity( CollectionActivity.class ).setup();
        AppScreen.waitForCardTitles( controller.get(), 1 );

        final Intent intent = new Intent( RuntimeEnvironment.getApplication(), CollectionActivity.class );
        // The list holds the folder's parent rather than the article folder itself, so the app
        // finds the article inside it.
        intent.putExtra( "load_at", new LoadAt( LoadAt.Type.LOAD_VIA_SIDELOADING,
                new ArrayList<>( Collections.singletonList( folder.getParent() ) ) ) );
        controller.newIntent( intent );

        // Uri.fromFile gives the file URI the loaded page is expected to have.
        assertEquals( Uri.fromFile( new File( folder, "index.html" ) ).toString(), DevServerPreviewTest.waitForPage( controller.get() ) );
    }
}
