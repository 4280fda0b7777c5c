/*
 * Reads a configuration-service XML response into a flat map from endpoint name to URI text.
 * parseViewerRoles expects a root result element. It skips any apis element and skips and logs any
 * unknown element. Every endpoints block is merged in through parseEndpoints, so a later block
 * overwrites duplicate names. XML errors are rethrown as IOException, so callers deal with one
 * exception type.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for configuration service XML
 */
@Singleton
class ConfigurationParser extends BaseXmlParser {

    @Inject
    public ConfigurationParser() {
    }

    /**
     * Parses the response, returning a map of endpoint names to URIs. This parses the endpoint for the 'viewer' role.
     * @return map of endpoint names to URIs
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        try {
            XmlPullParser parser = createParser(in);

            // nextTag moves to the first start tag, and require throws unless that tag is named
            // result; the catch below turns the failure into IOException.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");
            // The loop stops at the closing result tag, so skipTag and parseEndpoints must each
            // leave the parser on the end tag of the child they consumed.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("apis")) {
                    skipTag(parser);
                } else if (tagName.equals("endpoints")) {
                    endpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }

        return endpoints;
    }

    /**
     * Parses the endpoint XML
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();
        // The caller must position the parser on the endpoints start tag; the loop then stops at
        // the matching end tag.
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Each child's tag name becomes the key and its text the value. A repeated name keeps
            // the last value, so two search children map search to the second URI.
            endpoints.put(parser.getName(), readXmlTextNoFail(parser));
        }

        return endpoints;
    }
}
