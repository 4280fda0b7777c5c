/*
 * Feeds small XML and JSON documents, built from strings, to the article readers and checks the
 * descriptors they build. Collaborator fields the readers normally receive are set by hand:
 * FolioXmlReader's article reader, and ManifestJsonReader's parser and Jackson factory. All reads
 * run on the test thread except the JSON case. That case runs in a FutureTask, so a reader's
 * exception arrives wrapped in an ExecutionException.
 */
package pridanix.mirum.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pridanix.mirum.articlemodel.HyperlinkOverlay;
import pridanix.mirum.articlemodel.ImageOverlay;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.ScrollableFrameOverlay;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;

/**
 * The article package readers: manifest.xml, the article and overlays XML, and Folio.xml.
 */
@RunWith( RobolectricTestRunner.class )
@Config( application = Application.class )
public class ArticleReadersTest
{
    /**
     * The article root that asset sources are resolved against; nothing in these tests reads from
     * it.
     */
    private static final File ROOT = new File( "/articles/a1" );

    @Test
    public void manifestGivesIndexOverlaysAndResourcesAndRefusesOldFormats() throws Exception
    {
        // A version 2.0 manifest with an XML index. The second resource's non-numeric length is
        // read as 0 rather than refused.
        final ArticleManifestDescriptor manifest = new ArticleManifestXmlReader().readArticleManifestXml( xml(
                "<manifest version='2.0' targetViewer='30.0'><index type='application/xml' href='article.xml'/>"
                + "<overlays href='overlays.xml'/><resources><resource href='pages.pdf' type='application/pdf' length='812' md5='abc'/>"
                + "<resource href='article.xml' type='application/xml' length='x'/></resources></manifest>" ) );
        assertEquals( "article.xml", manifest.indexHRef );
        assertFalse( manifest.isHtmlIndexType() );
        assertEquals( "overlays.xml", manifest.overlaysHRef );
        assertEquals( 812, manifest.resources.get( "pages.pdf" ).length );
        assertEquals( "abc", manifest.resources.get( "pages.pdf" ).md5 );
        assertEquals( 0, manifest.resources.get( "article.xml" ).length );

        // Version 1.7 is still accepted, and a text/html index makes isHtmlIndexType true.
        assertTrue( new ArticleManifestXmlReader().readArticleManifestXml( xml( "<manifest version='1.7'><index type='text/html' href='index.html'/></manifest>" ) )
                            .isHtmlIndexType() );
        // Each must throw ArticleReaderException: a 1.6 manifest, a manifest with no version, and
        // a root other than manifest. fail() is reached only when no exception was thrown, and its
        // AssertionError is not caught here.
        for( String old : new String[] { "<manifest version='1.6'/>", "<manifest/>", "<folio version='2.0'/>" } )
        {
            try
            {
                new ArticleManifestXmlReader().readArticleManifestXml( xml( old ) );
                fail( old );
            }
            catch( ArticleReaderException expected )
            {
                // refused
            }
        }
    }

    @Test
    public void articleXmlLaysOutPagesAndPlacesOverlaysOnTheirPages() throws Exception
    {
        // Two 300x200 PDF pages in a horizontal layout with five overlays. They are an image from
        // x 250 to 350, a link on the second page, an overlay of type ad, a container whose child
        // is wider than itself, and a container with a state.
        final ArticleDescriptor article = new ArticleXmlReader().readArticleXml( null, xml(
                "<article version='2.0' layout='horizontal' fitToScreen='true'><text>Harbour</text>"
                + "<asset><content type='pdf' source='pages.pdf#0' width='300' height='200'/></asset>"
                + "<asset><content type='pdf' source='pages.pdf#1' width='300' height='200'/></asset></article>" ), xml(
                "<overlays><overlay id='wide' type='image' x='250' y='0' width='100' height='50'><asset source='a.png'/></overlay>"
                + "<overlay id='link' type='hyperlink' x='310' y='10' width='20' height='20' url='navto://relative/next'/>"
                + "<overlay id='ad' type='ad' x='0' y='0' width='10' height='10'/>"
                + "<overlay id='frame' type='container' x='0' y='100' width='100' height='50'>"
                + "<overlay id='in' type='image' x='0' y='0' width='200' height='50'><asset source='b.png'/></overlay></overlay>"
                + "<overlay id='states' type='container' x='0' y='150' width='100' height='50'>"
                + "<overlay id='s1' type='image' x='0' y='0' width='100' height='50'><asset source='c.png'/></overlay>"
                + "<state name='one'><child id='s1'/></state></overlay></overlays>" ), ROOT, false );

        // Horizontally, page i starts at x = 300 * i, so the second tile spans 300 to 600. Its PDF
        // page index comes from the "#1" suffix of the source.
        assertEquals( LayoutType.HORIZONTAL, article.layoutPolicy );
        assertEquals( "Harbour", article.articleText );
        assertEquals( 2, article.tiles.size() );
        assertEquals( new Rect( 300, 0, 600, 200 ), article.tiles.get( 1 ).bounds );
        assertEquals( 1, ( (PdfAsset) article.tiles.get( 1 ).content ).pageIndex );
        // Four of the five overlays are kept and the ad overlay is absent, so index 2 is the first
        // container.
        assertEquals( 4, article.overlays.size() );

        // The image from x 250 to 350 crosses the page boundary at 300, so it lies on both tiles.
        // Its asset path resolves under ROOT.
        final ImageOverlay wide = (ImageOverlay) article.overlays.get( 0 );
        assertEquals( 2, wide.tiles.size() );
        assertEquals( new File( ROOT, "a.png" ).getPath(), wide.asset.uri.getPath() );
        // The link at x 310 falls only on the second tile. Without those attributes, the
        // confirmation and open-in-application flags are both false.
        final HyperlinkOverlay link = (HyperlinkOverlay) article.overlays.get( 1 );
        assertEquals( "navto://relative/next", link.uri.toString() );
        assertFalse( link.requestNavigationConfirmation || link.openInApplication );
        assertEquals( article.tiles.get( 1 ), link.tiles.get( 0 ) );
        // The first container, with a 200-wide child inside a 100-wide frame, reads as a
        // scrollable frame whose content width is the child's 200. The container with a state
        // element reads as a multi-state overlay.
        assertTrue( article.overlays.get( 2 ) instanceof ScrollableFrameOverlay );
        assertEquals( 200, ( (ScrollableFrameOverlay) article.overlays.get( 2 ) ).contentSize.width );
        assertTrue( article.overlays.get( 3 ) instanceof MultiStateOverlay );
    }

    @Test
    public void folioXmlReadsPagesAndInlineOverlaysWithoutAVersionCheck() throws Exception
    {
        final FolioXmlReader reader = new FolioXmlReader();
        // Supplied by hand, because the reader is built here without its collaborators.
        reader._articleXmlReader = new ArticleXmlReader();
        // Version 1.0 is read without a refusal, unlike the manifest reader. The two 768x1024
        // pages stack vertically, so the second spans y 1024 to 2048 and the link at y 1500 lands
        // on it.
        final ArticleDescriptor folio = reader.readArticleFolioXml( xml(
                "<folio version='1.0' width='768' height='1024'><asset><content source='p1.jpg' width='768' height='1024'/></asset>"
                + "<asset><content source='p2.jpg' width='768' height='1024'/></asset>"
                + "<overlays><overlay id='home' type='hyperlink' x='20' y='1500' width='120' height='30' url='goto://home'/></overlays></folio>" ),
                ROOT, false );
        assertEquals( LayoutType.VERTICAL, folio.layoutPolicy );
        assertEquals( new Rect( 0, 1024, 768, 2048 ), folio.tiles.get( 1 ).bounds );
        assertEquals( folio.tiles.get( 1 ), folio.overlays.get( 0 ).tiles.get( 0 ) );
        assertTrue( folio.isLegacyFolioFormat );
    }

    /**
     * The read runs on a thread of its own, as in the app's operations, so the timeout can end a read that never
     * returns (Robolectric's timeout only interrupts the test's thread).
     */
    @Test( timeout = 10000 )
    public void manifestJsonWithoutARootObjectIsRefused() throws Exception
    {
        final ManifestJsonReader reader = new ManifestJsonReader();
        // The parser and its Jackson factory are set before any read.
        reader._manifestJsonParser = new ManifestJsonParser();
        reader._manifestJsonParser._jsonFactory = new JsonFactory();
        // An empty document and a top-level array both lack a root object.
        for( String json : new String[] { "", "[]" } )
        {
            final FutureTask< ManifestJsonDescriptor > read = new FutureTask<>( () -> reader.readManifestJson( xml( json ) ) );
            final Thread thread = new Thread( read );
            // A daemon thread, so a read that never returns cannot keep the JVM alive after the
            // timeout.
            thread.setDaemon( true );
            thread.start();
            try
            {
                // get() rethrows the reader's exception wrapped in ExecutionException; a normal
                // return reaches fail().
                read.get();
                fail( json );
            }
            catch( ExecutionException expected )
            {
                assertTrue( expected.getCause() instanceof ArticleReaderException );
            }
        }
    }

    private static InputStream xml( String text )
    {
        // Wraps the text as UTF-8 bytes; also used for the JSON input.
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }
}
