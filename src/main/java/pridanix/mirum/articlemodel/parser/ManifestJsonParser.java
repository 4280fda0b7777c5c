/*
 * Streams manifest.json through Jackson and fills a ManifestJsonDescriptor with the format
 * version, the target viewer version and the resources. The top-level loop reads one key and value
 * per pass. Under "_links", the "resources" array is walked one object at a time, and each entry
 * becomes a Resource stored by its href. Symbolic-link resources also go into the shared list.
 * Other fields are skipped with skipChildren so that nested values cannot throw the loop out of
 * step.
 */
package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.utils.Version;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parser for manifest.json in an article package.
 */
@Singleton
public class ManifestJsonParser {

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public ManifestJsonParser() {

    }

    /**
     * Parses the specified InputStream into a ManifestJsonDescriptor
     *
     * @param in stream of the manifest.json contents
     * @return ManifestJsonDescriptor
     */
    public ManifestJsonDescriptor parse(InputStream in) throws IOException {

        final ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();
        final JsonParser jp = _jsonFactory.createParser(in);

        // The root must be an object. At the root, an empty stream or any other value ends in
        // tokens that are null, never END_OBJECT, so the loop below would not end.
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Manifest root is not an object.");
        }

        // Loop over the tokens in the json stream
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            // The current token is a FIELD_NAME here, so getCurrentName gives the key, and the
            // following nextToken moves onto its value.
            String fieldName = jp.getCurrentName();

            jp.nextToken();

            if ("version".equals(fieldName)) {
                manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
            } else if ("targetViewer".equals(fieldName)) {
                manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
            } else if ("dateModified".equals(fieldName)) {
                // Ignored
            } else if ("_links".equals(fieldName)) {
                // This branch consumes tokens up to the nested object's own END_OBJECT. The
                // value's START_OBJECT is already current, so each pass begins at a key of _links.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName)) {
                        // Expects an array; the inner loop stops only at END_ARRAY, and each pass
                        // handles one resource object.
                        jp.nextToken(); // Start array

                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String href = null, type = null;
                            String md5 = null;
                            // An entry that omits a field keeps these starting values, so a
                            // Resource may get a null href, type or md5 and a length of 0.
                            int length = 0;

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken(); // Move to value
                                if ("href".equals(fieldName)) {
                                    href = jp.getText();
                                } else if ("type".equals(fieldName)) {
                                    type = jp.getText();
                                } else if ("length".equals(fieldName)) {
                                    // getIntValue needs a numeric token, so a quoted length such
                                    // as "12" makes Jackson throw, and parse fails.
                                    length = jp.getIntValue();
                                } else if ("md5".equals(fieldName)) {
                                    md5 = jp.getText();
                                } else {
                                    // skipChildren skips a whole nested object or array and does
                                    // nothing for a scalar, so the next pass lands on the next
                                    // key.
                                    jp.skipChildren();
                                }
                            }

                            Resource resource = new Resource(href, type, length, md5);
                            manifestJsonDescriptor.resources.put(href, resource);

                            // Only resources whose type matches this media type exactly are also
                            // added to sharedResources.
                            if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) {
                                manifestJsonDescriptor.sharedResources.add(resource);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            } else {
                // Unknown top-level keys are logged as warnings and their values skipped, so an
                // extra field in the manifest does not stop parsing.
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return manifestJsonDescriptor;
    }
}
