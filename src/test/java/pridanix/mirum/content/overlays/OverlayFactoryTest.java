package pridanix.mirum.content.overlays;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.MainApplication;
import pridanix.mirum.AppScreen;
import pridanix.mirum.StandInServer;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.parser.ArticleXmlReader;
import pridanix.mirum.auth.SignInTest;
import pridanix.mirum.browseview.view.CardView;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.web.WebOverlayView;
import pridanix.mirum.model.Article;
import pridanix.mirum.utils.PreferencesService;

/**
 * OverlayFactory builds the view each overlay type needs; hyperlinks become buttons.
 */
@RunWith( RobolectricTestRunner.class )
public class OverlayFactoryTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        // Runs once before both tests, so they share one running server; only the app is restarted
        // per test.
        StandInServer.start();
    }

    /** Each test starts the app anew; the app allows one database helper per process. */
    @Before
    public void allowAppStart() throws Exception
    {
        // Runs per test, not once in startServer, because each of the two tests calls
        // AppScreen.startApp.
        SignInTest.allowNextAppStart();
    }

    @Test
    public void eachOverlayTypeGetsItsView() throws Exception
    {
        // Prefetch is switched off before the app starts, so the card does not fetch its article's
        // manifest in the background while overlays are built from that article;
        // OperationStatesTest asserts this effect of the flag.
        MainApplication.getApplication().getApplicationGraph().get( PreferencesService.class ).setBoolean( "DisableCardPrefetch", true );
        final CollectionActivity activity = AppScreen.startApp();
        final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        // The card is used only as the source of an Article and of its collection element; find
        // takes the first CardView in the activity's view tree.
        final CardView card = AppScreen.find( activity.getWindow().getDecorView(), CardView.class );
        final Article article = (Article) card.getCard().getContentElement();

        // readArticleXml takes the article, its article XML, its overlay XML, the article's root
        // folder and a flag. Its overlays field lists the top-level overlays in document order.
        // Nested overlays such as s1 and f1 are not listed separately: ten top-level overlays here
        // give the ten names expected below.
        final List< Overlay > overlays = new ArticleXmlReader().readArticleXml( article, new ByteArrayInputStream(
                "<article><asset><content source='p.png' width='800' height='600'/></asset></article>".getBytes( StandardCharsets.UTF_8 ) ),
                new ByteArrayInputStream( ( "<overlays>"
                        + "<overlay id='img' type='image' x='0' y='0' width='10' height='10'><asset source='a.png'/></overlay>"
                        + "<overlay id='thumbed' type='image' x='0' y='0' width='10' height='10'><asset source='a.png'/><asset tag='thumbnail' source='t.png'/></overlay>"
                        + "<overlay id='link' type='hyperlink' x='0' y='0' width='10' height='10' url='https://example.com/'/>"
                        + "<overlay id='btn' type='button' x='0' y='0' width='10' height='10'><asset source='b.png'/>"
                        + "<event type='click'><action type='show' target='img'/></event></overlay>"
                        + "<overlay id='states' type='container' x='0' y='0' width='10' height='10'>"
                        + "<overlay id='s1' type='image' x='0' y='0' width='10' height='10'><asset source='a.png'/></overlay><state name='one'><child id='s1'/></state></overlay>"
                        + "<overlay id='frame' type='scrollable frame' x='0' y='0' width='10' height='10'>"
                        + "<overlay id='f1' type='image' x='0' y='0' width='20' height='10'><asset source='a.png'/></overlay></overlay>"
                        + "<overlay id='pan' type='imagepan' x='0' y='0' width='10' height='10'><asset source='big.png' width='40' height='40'/></overlay>"
                        + "<overlay id='spin' type='360' x='0' y='0' width='10' height='10'><asset source='1.png'/><asset source='2.png'/></overlay>"
                        + "<overlay id='sound' type='audio' x='0' y='0' width='10' height='10' source='a.mp3'/>"
                        + "<overlay id='web' type='webview' x='0' y='0' width='10' height='10' url='web/index.html'/>"
                        + "</overlays>" ).getBytes( StandardCharsets.UTF_8 ) ), new File( "/articles/a1" ), false ).overlays;

        final OverlayFactory factory = MainApplication.getApplication().getApplicationGraph().get( OverlayFactory.class );
        final Map< String, Object > data = new HashMap<>();
        // Keeps overlay data in the map above, keyed by overlay id; the video test passes null
        // instead of a store.
        final IOverlayDataStore store = new IOverlayDataStore()
        {
            @Override
            public Object getOverlayData( String overlayId )
            {
                return data.get( overlayId );
            }

            @Override
            public void setOverlayData( String overlayId, Object value )
            {
                data.put( overlayId, value );
            }
        };
        final List< String > built = new ArrayList<>();
        for( Overlay overlay : overlays )
        {
            final IOverlayView view = factory.contentForOverlay( context, card.getCard().getCollectionElement(), article, overlay, 1f, store );
            // Only the simple class name is kept, so the final check compares the chosen view type
            // per overlay, in parse order.
            built.add( view.getClass().getSimpleName() );
            // A hyperlink overlay keeps its own Overlay as view data and exposes its url as the
            // view's content description.
            if( "link".equals( overlay.id ) )
            {
                assertEquals( "link", view.getData().id );
                assertEquals( "https://example.com/", view.getView().getContentDescription() );
            }
        }
        // Traced in order: an image with one asset gives ImageOverlayView; an image that also has
        // a thumbnail-tagged asset gives CrossfadeOverlayView; hyperlink and button both give
        // ButtonOverlayView; container with states gives MultiStateOverlayView; then scrollable
        // frame, imagepan, 360, audio and webview each get their own view.
        assertEquals( java.util.Arrays.asList( "ImageOverlayView", "CrossfadeOverlayView", "ButtonOverlayView", "ButtonOverlayView",
                                               "MultiStateOverlayView", "ScrollableFrameOverlayView", "ImagePanOverlayView",
                                               "ImageSequenceOverlayView", "AudioOverlayView", WebOverlayView.class.getSimpleName() ), built );
    }

    @Test
    public void aPlayingVideoTakesASecondPlay() throws Exception
    {
        final CollectionActivity activity = AppScreen.startApp();
        final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        final CardView card = AppScreen.find( activity.getWindow().getDecorView(), CardView.class );
        final Article article = (Article) card.getCard().getContentElement();
        final Overlay overlay = new ArticleXmlReader().readArticleXml( article, new ByteArrayInputStream(
                "<article><asset><content source='p.png' width='800' height='600'/></asset></article>".getBytes( StandardCharsets.UTF_8 ) ),
                new ByteArrayInputStream( "<overlays><overlay id='movie' type='video' x='0' y='0' width='10' height='10' source='m.mp4'/></overlays>"
                        .getBytes( StandardCharsets.UTF_8 ) ), new File( "/articles/a1" ), false ).overlays.get( 0 );
        // The cast relies on the factory returning a VideoOverlayView for type 'video'; no data
        // store is passed.
        final VideoOverlayView video = (VideoOverlayView) MainApplication.getApplication().getApplicationGraph().get( OverlayFactory.class )
                .contentForOverlay( context, card.getCard().getCollectionElement(), article, overlay, 1f, null );

        video.getPlayDelegate().play();
        // The second play arrives while the delegate is already playing; the assertion requires
        // the state to still be PLAYING afterwards.
        video.getPlayDelegate().play();
        assertEquals( IPlayable.PlayState.PLAYING, video.getPlayDelegate().getPlayState() );
    }
}
