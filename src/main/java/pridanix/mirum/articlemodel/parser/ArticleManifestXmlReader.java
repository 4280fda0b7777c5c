package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.utils.BaseXmlParser;
import pridanix.mirum.utils.Version;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reader for the manifest.xml of an article package:
 * <pre>
 * &lt;manifest version="2.0" targetViewer="30.0"&gt;
 *   &lt;index type="application/xml" href="article.xml"/&gt;
 *   &lt;overlays href="overlays.xml"/&gt;
 *   &lt;resources&gt;&lt;resource href="article.xml" type="application/xml" length="812" md5="..."/&gt;&lt;/resources&gt;
 * &lt;/manifest&gt;
 * </pre>
 */
@Singleton
public class ArticleManifestXmlReader extends BaseXmlParser {

    @Inject
    public ArticleManifestXmlReader() {

    }

    /**
     * Reads the manifest.xml of an article package. The stream is closed in every case.
     *
     * @throws ArticleReaderException if the file cannot be parsed or its format version is below
     *         {@link MainApplication#MINIMUM_PARSEABLE_FORMAT_VERSION}
     */
    public ArticleManifestDescriptor readArticleManifestXml(final InputStream inManifestXml) throws ArticleReaderException {
        try {
            return parse(inManifestXml);
        } catch (final ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Refused article manifest xml");
            throw e;
        } catch (final Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest xml");
            throw new ArticleReaderException(e);
        } finally {
            if (inManifestXml != null) {
                try {
                    inManifestXml.close();
                } catch (final Exception e) {
                    // Failures on close are ignored
                }
            }
        }
    }

    private ArticleManifestDescriptor parse(InputStream in) throws XmlPullParserException, IOException, ArticleReaderException {
        final ArticleManifestDescriptor manifest = new ArticleManifestDescriptor();
        final XmlPullParser parser = createParser(in);

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "manifest");

        // A missing version reads as 0.0 and is refused with any other old format.
        manifest.formatVersion = Version.fromString(Strings.nullToEmpty(parser.getAttributeValue(null, "version")));
        if (manifest.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
            throw new ArticleReaderException("Unsupported article format version " + manifest.formatVersion);
        }
        final String targetViewer = parser.getAttributeValue(null, "targetViewer");
        if (targetViewer != null) {
            manifest.targetViewerVersion = Version.fromString(targetViewer);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tagName = parser.getName();
            if ("index".equals(tagName)) {
                manifest.indexType = parser.getAttributeValue(null, "type");
                manifest.indexHRef = parser.getAttributeValue(null, "href");
                skipTag(parser);
            } else if ("overlays".equals(tagName)) {
                manifest.overlaysHRef = parser.getAttributeValue(null, "href");
                skipTag(parser);
            } else if ("resources".equals(tagName)) {
                readResources(parser, manifest);
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Skipping unexpected manifest element '%s'.", tagName);
                skipTag(parser);
            }
        }

        return manifest;
    }

    /**
     * Reads the resource elements up to the closing resources tag. Keyed by href, so a later entry
     * with the same href replaces the earlier one. Missing fields stay null, and length stays 0.
     */
    private void readResources(XmlPullParser parser, ArticleManifestDescriptor manifest) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("resource".equals(parser.getName())) {
                final String href = parser.getAttributeValue(null, "href");
                final Integer length = Ints.tryParse(Strings.nullToEmpty(parser.getAttributeValue(null, "length")));
                final Resource resource = new Resource(href, parser.getAttributeValue(null, "type"),
                        length != null ? length : 0, parser.getAttributeValue(null, "md5"));
                manifest.resources.put(href, resource);
            }
            skipTag(parser);
        }
    }
}
