package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Folio.xml of a legacy article: one file with the root element folio that holds the
 * article properties, its pages and, in an overlays element, its overlays, written like the
 * article and overlays XML that {@link ArticleXmlReader} reads.
 */
@Singleton
public class FolioXmlReader {

    @Inject
    ArticleXmlReader _articleXmlReader;

    @Inject
    public FolioXmlReader() {

    }

    /**
     * Reads a Folio.xml. The stream is closed in every case.
     *
     * @param root the article root that asset sources are relative to
     * @param propertiesOnly read only the article's own properties, without pages and overlays
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean propertiesOnly) throws ArticleReaderException {
        try {
            final ArticleDescriptor descriptor = _articleXmlReader.read(inFolioXml, "folio", null, root, propertiesOnly);
            descriptor.isLegacyFolioFormat = true;
            return descriptor;
        } catch (final Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read Folio.xml at %s", root);
            throw new ArticleReaderException(e);
        } finally {
            ArticleXmlReader.close(inFolioXml);
        }
    }
}
