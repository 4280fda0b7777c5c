package pridanix.mirum.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the pull parsers that read XML (settings, configuration service, sign-in responses,
 * article manifests): creating the parser and the usual walking helpers.
 */
public abstract class BaseXmlParser {

    protected BaseXmlParser() {
    }

    /**
     * @return a parser without namespace processing, positioned before the first event
     */
    public static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        return parser;
    }

    /**
     * Skips the element the parser is on, children included. On return the parser is on the
     * element's END_TAG.
     *
     * @throws IllegalStateException if the parser is not on a START_TAG
     */
    public static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("skipTag must be called on a start tag, not " + parser.getPositionDescription());
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }

    /**
     * Reads the text of the element the parser is on (a START_TAG), without failing on elements
     * that have no text. With text, the parser ends on the next tag after it (the END_TAG of a
     * leaf, or the first child of a container). Without text (e.g. an empty element or a child
     * directly after the start tag) the result is "" and the parser is on that next tag.
     */
    public static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
