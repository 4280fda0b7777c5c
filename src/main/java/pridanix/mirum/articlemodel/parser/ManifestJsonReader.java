package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reader class responsible for the parsing of the article manifest.json via ManifestJsonParser.
 */
@Singleton
public class ManifestJsonReader {

    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader() {

    }

    /**
     * Read the manifest.json for the article package.
     *
     * @param inManifestJson InputStream of the manifest.json file contents.
     * @return ManifestJsonDescriptor object representing the parsed data
     * @throws ArticleReaderException
     */
    public ManifestJsonDescriptor readManifestJson(final InputStream inManifestJson) throws ArticleReaderException {

        ManifestJsonDescriptor manifestJson = null;
        try {
            // Any exception from parsing, runtime ones included, is logged and rethrown wrapped in
            // ArticleReaderException.
            manifestJson = _manifestJsonParser.parse(inManifestJson);
        } catch (final Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        } finally {
            // The stream is closed on both success and failure, so callers must not reuse it
            // afterwards.
            if (inManifestJson != null) {
                try {
                    // Close failures are swallowed so they cannot replace the parse result or the
                    // original exception.
                    inManifestJson.close();
                } catch (final Exception e) {
                    // Failures on close are ignored
                }
            }
        }

        return manifestJson;
    }
}
