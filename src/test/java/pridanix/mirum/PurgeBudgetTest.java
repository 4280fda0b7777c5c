package pridanix.mirum;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.PreferencesService;

/**
 * PurgeManager's budget: content may take half of its own size plus the free space. Once it takes
 * more, the oldest content is purged until it fits again.
 */
@RunWith( RobolectricTestRunner.class )
public class PurgeBudgetTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void contentOverItsBudgetIsPurgedUntilItFits() throws Exception
    {
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // No prefetch: nothing else writes to the articles' folders.
        graph.get( PreferencesService.class ).setBoolean( "DisableCardPrefetch", true );
        final CollectionActivity activity = AppScreen.startApp();
        final PurgeManager purgeManager = graph.get( PurgeManager.class );
        final long free = graph.get( FileUtils.class ).getAvailableSpaceOnSdCard();

        // Half as much as the free space fits the budget and stays.
        final Article recent = (Article) AppScreen.findAll( activity.getWindow().getDecorView(), CardView.class ).get( 1 ).getCard().getContentElement();
        final File kept = store( recent, free / 2, System.currentTimeMillis() );
        purgeManager.updatePurgeableSize( recent );

        // An older article as big as the free space takes the content over budget: it is purged,
        // and then the content fits.
        final Article older = (Article) AppScreen.findAll( activity.getWindow().getDecorView(), CardView.class ).get( 0 ).getCard().getContentElement();
        final File purged = store( older, free, 1000 );
        AppScreen.waitFor( () -> {
            purgeManager.updatePurgeableSize( older );
            return purged.exists() ? null : true;
        } );
        assertTrue( kept.exists() );
    }

    /**
     * Puts a file of the given length (sparse: it takes no space) in the article's folder and
     * sets the article's access time.
     */
    private static File store( Article article, long length, long accessedTime ) throws Exception
    {
        final File file = new File( article.getRoot(), "content.bin" );
        article.getRoot().mkdirs();
        try( RandomAccessFile out = new RandomAccessFile( file, "rw" ) )
        {
            out.setLength( length );
        }
        final Operation< ? > access = MainApplication.getApplication().getApplicationGraph().get( OperationFactory.class )
                .createUpdateAccessedTimeOperation( article, accessedTime );
        access.start();
        access.waitForCompletion();
        return file;
    }
}
