package pridanix.mirum;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Article;

/**
 * Cards whose thumbnails have loaded prefetch their articles' manifests, without being opened
 * (OperationStatesTest sees the DisableCardPrefetch setting turn that off).
 */
@RunWith( RobolectricTestRunner.class )
public class PrefetchTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void cardsOnScreenPrefetchTheirArticles() throws Exception
    {
        // Prefetch downloads only what the reader is entitled to: a subscriber's protected article.
        MainApplication.getApplication().getApplicationGraph().get( AuthenticationModel.class ).signIn( "reader@example.com", "reader1" )
                .waitForCompletion();
        final CollectionActivity activity = AppScreen.startApp();
        final Article lighthouse = (Article) AppScreen.card( activity, "Lighthouse report (PDF)" ).getCard().getContentElement();
        AppScreen.waitFor( () -> lighthouse.isDownloaded( Article.DownloadPart.MANIFEST_XML ) ? true : null );
    }
}
