package pridanix.mirum.pdf;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the single PdfLibrary of the application, created on first use.
 */
@Singleton
public class PdfManager {
    /**
     * Documents kept open at once: the current article's PDF and its neighbours'.
     */
    private static final int MAX_OPEN_DOCUMENTS = 3;

    private PdfLibrary _pdfLibrary = null;

    @Inject
    public PdfManager() {
    }

    public synchronized PdfLibrary getPdfLibrary() {
        if (_pdfLibrary == null) {
            _pdfLibrary = new PdfLibrary(MAX_OPEN_DOCUMENTS);
        }
        return _pdfLibrary;
    }
}
