/*
 * Two tests. The first reads the packaged settings XML through LocalSettingsReader into a map
 * keyed by '/'-joined element paths. The second takes the ConfigurationService endpoint from those
 * settings and fetches viewer roles from StandInServer to find the edge URL. From there it fetches
 * the publication, the top collection and three pages of elements, each parsed by
 * EntityDeliveryServiceParser. It ends with truncated JSON, which must fail with the parser's own
 * exception.
 */
package pridanix.mirum.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pridanix.mirum.StandInServer;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.model.vo.PublicationDescriptor;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;

/**
 * The app's own readers on what it is given: the settings XML it ships (LocalSettingsReader
 * through BaseXmlParser), and the stand-in server's configuration and entity answers, reached
 * through those settings (ConfigurationParser, EntityDeliveryServiceParser).
 */
@RunWith( RobolectricTestRunner.class )
@Config( application = Application.class )
public class SettingsAndDeliveryParsersTest
{
    /**
     * Only the second test reaches the server, but starting it once per class covers both.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    private static Map< String, Object > settings()
    {
        // A new reader each call, so every test reads the settings afresh.
        return new LocalSettingsReader( RuntimeEnvironment.getApplication() ).getSettings();
    }

    @Test
    public void settingsReadNestedKeysAttributesAndEmptyElements()
    {
        final Map< String, Object > settings = settings();
        assertEquals( "sample", settings.get( "ProjectId" ) );
        // Nested elements become joined keys: Phone under ScreenOrientation is
        // "ScreenOrientation/Phone". Values stay strings, as "5" shows below.
        assertEquals( "portrait", settings.get( "ScreenOrientation/Phone" ) );
        assertEquals( "5", settings.get( "MeteringDwell/Phone" ) );
        // An empty child element names the marketplace.
        assertEquals( "GooglePlay", settings.get( "Marketplace" ) );
        // Renditions come from attributes, the long edge as the width.
        final List< String > renditions = new ArrayList<>();
        // An unchecked cast: this key maps to a collection of Dimension, whose order must follow
        // the XML for the string comparison below.
        for( Dimension rendition : (Collection< Dimension >) settings.get( "SupportedRenditions" ) )
        {
            renditions.add( rendition.width + "x" + rendition.height );
        }
        assertEquals( "[1024x768, 2048x1536]", renditions.toString() );
        // What follows the attribute-only and empty elements still comes through.
        assertEquals( "true", settings.get( "EnableImageSizeOptimization" ) );
        assertEquals( "false", settings.get( "Analytics/ShowOptInDialog" ) );
        assertFalse( settings.containsKey( "Android" ) );
    }

    @Test
    public void serverAnswersParseThroughTheAppsParsers() throws Exception
    {
        // The rest of this test depends on the settings naming this endpoint.
        final String config = (String) settings().get( "Endpoints/ConfigurationService" );
        final String edge;
        try( InputStream in = new URL( config + "/1?role=viewer" ).openStream() )
        {
            // parseViewerRoles maps role names to base URLs; "edge" is the base for every entity
            // request below.
            edge = new ConfigurationParser().parseViewerRoles( in ).get( "edge" );
        }
        final EntityDeliveryServiceParser parser = new EntityDeliveryServiceParser();

        final PublicationDescriptor publication;
        try( InputStream in = new URL( edge + "/publication/sample?deviceSegment=phone_android" ).openStream() )
        {
            publication = parser.parsePublication( in );
        }
        assertEquals( "urn:sample", publication.entityId );
        assertFalse( publication.isShell );
        assertEquals( "top", publication.links.get( "topLevelContentBrowsePage" ).otherData.get( "entityName" ) );
        // The getEntity href stays an unexpanded URI template.
        assertEquals( "/publication/sample/{entityType}/{entityName}{?deviceSegment}", publication.links.get( "getEntity" ).href );

        final CollectionDescriptor top;
        try( InputStream in = new URL( edge + "/publication/sample/view/top" ).openStream() )
        {
            top = parser.parseCollection( in );
        }
        assertEquals( "browsePage", top.openTo );
        // The self link carries a version parameter after the entity path.
        assertTrue( top.links.get( "self" ).href.startsWith( "/publication/sample/view/top;version=" ) );
        assertEquals( "grid", top.links.get( "layout" ).otherData.get( "entityName" ) );

        // Paging: five elements, two a page, linked both ways; elements are shells with their card template.
        final ElementsDescriptor first = elements( parser, edge + top.links.get( "elements" ).href );
        // totalNumberOfItems is a boxed Integer, hence the comparison against Integer.valueOf.
        assertEquals( Integer.valueOf( 5 ), first.totalNumberOfItems );
        assertEquals( 2, first.elements.size() );
        final ArticleDescriptor free = (ArticleDescriptor) first.elements.get( 0 );
        assertEquals( "free", free.name );
        assertTrue( free.isShell );
        assertEquals( "Welcome to the harbour", free.title );
        assertEquals( "large", free.links.get( "cardTemplate" ).otherData.get( "entityName" ) );
        // The first page links forward only.
        assertNull( first.links.get( "prev" ) );
        // Follows next twice. With five elements at two per page, page one holds 2, page two holds
        // 2, and page three holds the fifth, named "more".
        final ElementsDescriptor last = elements( parser, edge + elements( parser, edge + first.links.get( "next" ).href ).links.get( "next" ).href );
        assertEquals( "more", ( (CollectionDescriptor) last.elements.get( 0 ) ).name );
        assertNull( last.links.get( "next" ) );
        // Page three links back to page 2 and has no next.
        assertTrue( last.links.get( "prev" ).href.endsWith( "page=2" ) );

        try
        {
            // Truncated input must raise EntityDeliveryServiceParserException. Only that type is
            // caught, so an IOException or runtime exception fails the test.
            parser.parseElements( new ByteArrayInputStream( "{\"elements\": [".getBytes( "UTF-8" ) ) );
            fail( "truncated JSON parsed" );
        }
        catch( EntityDeliveryServiceParserException expected )
        {
            // the code's own parse error
        }
    }

    /**
     * Opens the URL, parses one elements page and closes the stream even when parsing throws.
     */
    private static ElementsDescriptor elements( EntityDeliveryServiceParser parser, String url )
            throws IOException, EntityDeliveryServiceParserException
    {
        try( InputStream in = new URL( url ).openStream() )
        {
            return parser.parseElements( in );
        }
    }
}
