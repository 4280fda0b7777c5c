/*
 * Writes the XML credentials body for the sign-in request and reads the sign-in XML reply into a
 * DirectEntitlementResponse. DirectEntitlementService calls createCredentialsPayload to build its
 * POST body, then parseSignInResponse on the body of a successful reply. Parser creation, text
 * reading and tag skipping come from BaseXmlParser.
 */
package pridanix.mirum.entitlement;

import pridanix.mirum.utils.BaseXmlParser;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser()
    {
        super();
    }

    /* Builds the XML credentials envelope; null values are sent as empty strings and all values are XML-escaped. */
    public String createCredentialsPayload(String username, String password)
    {
        // The content escaper replaces &, < and >, so a password such as a<b is sent as a&lt;b.
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        String escapedUsername = escaper.escape(username == null ? "" : username);
        String escapedPassword = escaper.escape(password == null ? "" : password);

        final String template = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";
        // A null Locale applies no localization to the formatting.
        return String.format(null, template, new Object[]{escapedUsername, escapedPassword});
    }

    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws IOException
    {
        // A null stream yields this default response, with httpResponseCode -1 and no token.
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        if (inputStream != null)
        {
            try
            {
                XmlPullParser parser = createParser(inputStream);

                // Reads events until next returns the first END_TAG; elements named result or
                // authToken fill the response, and skipTag skips any other element whole.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                    {
                        String tagName = parser.getName();

                        if (tagName.equals("result"))
                        {
                            String responseCode = parser.getAttributeValue(null, "httpResponseCode");
                            // Integer.parseInt throws NumberFormatException when the attribute is
                            // missing or not a number, and that unchecked exception leaves this
                            // method.
                            response.httpResponseCode = Integer.parseInt(responseCode);
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        }
                        else if (tagName.equals("authToken"))
                        {
                            response.token = readXmlTextNoFail(parser);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                // Wrapping parse errors in IOException gives callers one checked exception type
                // for both read and parse failures.
                throw new IOException(e);
            }
        }
        return response;
    }
}
