package pridanix.mirum.browseview.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.format.DateFormat;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridanix.mirum.StandInServer;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.vo.BannerDescriptor;

/**
 * Card text tokens, filled from an entity of the running app.
 */
@RunWith( RobolectricTestRunner.class )
public class ReplacementTokenParserTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void tokensAreReplacedByTheCardsMetadata()
    {
        final BannerDescriptor desc = new BannerDescriptor();
        desc.title = "Save $5 \\ today";
        desc.shortTitle = "Save";
        desc.category = "Offers";
        desc.published = new Date( 1700000000000L );
        final Banner banner = new Banner( desc );
        final Application context = RuntimeEnvironment.getApplication();

        // Names are case-insensitive and may be padded; values are taken literally.
        assertEquals( "Save $5 \\ today (Save)", ReplacementTokenParser.parseTokenString( "{{title}} ({{ SHORTTITLE }})", banner, context ) );
        // Unknown tokens and tokens without a value become empty; the result is trimmed.
        assertEquals( "Offers:", ReplacementTokenParser.parseTokenString( "{{category}}:{{author}}{{nosuch}} ", banner, context ) );
        assertEquals( DateFormat.getMediumDateFormat( context ).format( desc.published ),
                      ReplacementTokenParser.parseTokenString( "{{published}}", banner, context ) );
        // Text without tokens, single braces and no text at all.
        assertEquals( "{title} plain", ReplacementTokenParser.parseTokenString( "{title} plain", banner, context ) );
        assertEquals( "", ReplacementTokenParser.parseTokenString( null, banner, context ) );
    }
}
