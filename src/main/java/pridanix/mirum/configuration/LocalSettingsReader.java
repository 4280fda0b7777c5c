/*
 * Turns the packaged application_settings XML resource into a settings map. getSettings opens the
 * raw resource and hands it to the nested AppSettingsXmlParser. A missing resource or a parse
 * error is logged instead of thrown. Inside the Android element, processSubTag walks nested
 * elements recursively and stores leaf text under slash-separated paths. Rendition and
 * PublicationIdChoice elements also add to shared collections, and Marketplace children record
 * which store is named.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.R;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.BaseXmlParser;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads user-specified settings from the packaged application_settings raw resource.
 */
@Singleton
class LocalSettingsReader {

    private Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Reads the supported renditions and possibly other settings from the application_settings raw resource.
     */
    public Map<String, Object> getSettings() {
        // The map is filled in place, so entries read before a failure are still returned.
        Map<String, Object> settings = new HashMap<String, Object>();

        try {
            int dpsSettingsId = R.raw.application_settings;
             AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(dpsSettingsId), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;
    }

    /**
     * Class used to parse the user-specified application settings XML
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {

        /**
         * Parses the xml from the given inputstream into the given map.  The inputstream is closed in this method.
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException,
                IOException {
            XmlPullParser parser = createParser(in);

            // Moves to the root element; this loop passes over Settings with continue so its
            // children are visited, processes Android and skips any other element whole.
            parser.nextTag();
            try {
                for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next()) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String tagName = parser.getName();
                    if ("Settings".equals(tagName)) {
                        continue;
                    } else if ("Android".equals(tagName)) {
                        processAndroidTag(parser, settings);
                    } else {
                        skipTag(parser);
                    }
                }
            } finally {
                // Closed in finally so the resource stream is released even when parsing throws.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Processes the 'Android' element, putting all of the children in the settings map
         */
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException,
                IOException {
            // Steps past the Android start tag so processSubTag begins among its children with an
            // empty path prefix.
            parser.next();
            processSubTag(parser, settings, "");
        }

        /**
         * Processes the current tag for the given XML parser.  This will continue on the same element level until no more
         * elements of this level exist.
         */
        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String path)
                throws XmlPullParserException, IOException {

            // path is the slash-terminated chain of ancestor names below Android. For example, a
            // PublicationIdChoice inside Backdoor and PublicationIdChoices arrives here with path
            // Backdoor/PublicationIdChoices/.
            for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                // startsWith also matches deeper paths, so a Rendition anywhere under
                // SupportedRenditions is collected.
                if (path.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                    processRenditionTag(parser, settings);
                } else if (path.startsWith("Backdoor/PublicationIdChoices") && tagName.equals("PublicationIdChoice")) {
                    processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                }

                // Every element is still read for text after the attribute handlers. For example,
                // Enabled holding true inside Backdoor is stored as Backdoor/Enabled=true. Empty
                // text, as in a container or an attribute-only element, recurses with the tag
                // added to the path.
                String text = readXmlTextNoFail(parser).trim();
                if (path.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
                    // Stores the recognised child's name; for example, an Amazon child under
                    // Marketplace sets Marketplace to Amazon, and a later one overwrites it.
                    settings.put("Marketplace", tagName);
                }
                if (!Strings.isNullOrEmpty(text)) {
                    settings.put(path.concat(tagName), text);
                } else {
                    processSubTag(parser, settings, path.concat(tagName + "/"));
                }
            }
        }

        /**
         * Grabs the 'Rendition' element out and adds it to the settings
         */
        @SuppressWarnings("unchecked")
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            // An element missing either attribute, or with a non-integer value, adds nothing;
            // Ints.tryParse returns null instead of throwing.
            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            if (shortEdgeStr == null || longEdgeStr == null) {
                return;
            }

            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);

            if (shortEdge == null || longEdge == null) {
                return;
            }

            // The list is created on first use and shared by later renditions. ShortEdge 768 with
            // LongEdge 1024 adds Dimension(1024, 768), long edge first.
            Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");

            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }

            try {
                renditions.add(new Dimension(longEdge, shortEdge));
            } catch (IllegalArgumentException e) {
                // Logging here lets one bad rendition be dropped without stopping the parse.
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

        /**
         * Grabs the pair-choice element out and adds it to the settings
         */
        @SuppressWarnings("unchecked")
        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String startTag) {

            String nameStr = parser.getAttributeValue(null, "Name");
            String valueStr = parser.getAttributeValue(null, "Value");

            if (nameStr == null || valueStr == null) {
                return;
            }

            // startTag is the map key, so every pair is collected in one list, in document order.
            Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings
                    .get(startTag);

            if (pairChoices == null) {
                pairChoices = new ArrayList<Pair<String, String>>();
                settings.put(startTag, pairChoices);
            }

            try {
                pairChoices.add(new Pair<String, String>(nameStr, valueStr));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }
    }
}
