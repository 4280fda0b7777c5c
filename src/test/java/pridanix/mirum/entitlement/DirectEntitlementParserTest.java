package pridanix.mirum.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The XML of the direct sign-in service: the credentials sent and the result read back.
 */
@RunWith( RobolectricTestRunner.class )
@Config( application = Application.class )
public class DirectEntitlementParserTest
{
    private final DirectEntitlementParser _parser = new DirectEntitlementParser();

    @Test
    public void credentialsAreEscapedAndNullIsEmpty()
    {
        // The &, < and > in the email become entities, and the null password gives an empty
        // password element.
        assertEquals( "<credentials><emailAddress>a&amp;b&lt;c&gt;@example.com</emailAddress><password></password></credentials>",
                      _parser.createCredentialsPayload( "a&b<c>@example.com", null ) );
    }

    @Test
    public void resultGivesCodeTokenAndErrorCodeAndSkipsOtherElements() throws IOException
    {
        // The nested user element is skipped, and authToken is still read after it.
        DirectEntitlementResponse response = parse( "<result httpResponseCode=\"200\">\n  <user><name>R</name></user>\n"
                                                    + "  <authToken>T-1</authToken>\n</result>" );
        assertEquals( 200, response.httpResponseCode );
        assertEquals( "T-1", response.token );
        assertNull( response.errorCode );

        response = parse( "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>" );
        assertEquals( 401, response.httpResponseCode );
        assertNull( response.token );
        assertEquals( "InvalidCredentials", response.errorCode );

        // A null stream gives a response with code -1 instead of an exception.
        assertEquals( -1, _parser.parseSignInResponse( null ).httpResponseCode );
    }

    @Test
    public void badCodeOrBadXmlFails() throws IOException
    {
        try
        {
            // A result with no httpResponseCode attribute surfaces as NumberFormatException rather
            // than as a default code.
            parse( "<result><authToken>T</authToken></result>" );
            fail( "a result without its code was read" );
        }
        catch( NumberFormatException expected )
        {
        }
        try
        {
            // The unclosed authToken makes the document malformed, which is reported as
            // IOException.
            parse( "<result httpResponseCode=\"200\"><authToken>T</result>" );
            fail( "broken XML was read" );
        }
        catch( IOException expected )
        {
        }
    }

    private DirectEntitlementResponse parse( String xml ) throws IOException
    {
        return _parser.parseSignInResponse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }
}
