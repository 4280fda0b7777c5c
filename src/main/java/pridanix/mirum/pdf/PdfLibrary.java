package pridanix.mirum.pdf;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.adobe.mupdf.PdfDocument;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens PDF documents through the PDF renderer and keeps the most recently used ones open. Pages
 * are addressed in the size their asset declares; the library maps that onto the page's own size.
 * All calls are serialized, as the renderer is not thread safe.
 */
public class PdfLibrary {
    private final int _maxOpenDocuments;
    private final LinkedHashMap<String, PdfDocument> _documents = new LinkedHashMap<String, PdfDocument>(8, 0.75f, true);
    private int _renderCount = 0;

    PdfLibrary(int maxOpenDocuments) {
        _maxOpenDocuments = maxOpenDocuments;
    }

    /**
     * Renders part of a page.
     *
     * @param path     the PDF file
     * @param page     the page index
     * @param pageSize the size to scale the whole page to
     * @param patch    the part of the scaled page to draw; the bitmap has its size
     */
    public synchronized Bitmap renderPage(String path, int page, Dimension pageSize, Rect patch) throws IOException {
        PdfDocument document = open(path);
        Bitmap bitmap = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
        document.drawPage(bitmap, page, pageSize.width, pageSize.height, patch.left, patch.top, patch.width(), patch.height());
        _renderCount++;
        return bitmap;
    }

    /**
     * @return the page's links, with their rectangles in the coordinates of pageSize
     */
    public synchronized LinkInfo[] getPageLinks(String path, int page, Dimension pageSize) throws IOException {
        PdfDocument document = open(path);
        PointF size = document.getPageSize(page);
        float sx = pageSize.width / size.x;
        float sy = pageSize.height / size.y;
        LinkInfo[] links = document.getPageLinks(page);
        LinkInfo[] result = new LinkInfo[links.length];
        for (int i = 0; i < links.length; i++) {
            result[i] = scale(links[i], sx, sy);
        }
        return result;
    }

    public synchronized void logResourceInformation() {
        DpsLog.i(DpsLogCategory.PDF, "PdfLibrary: %d open documents (max %d), %d pages rendered, open: %s",
                _documents.size(), _maxOpenDocuments, _renderCount, _documents.keySet());
    }

    private PdfDocument open(String path) throws IOException {
        PdfDocument document = _documents.get(path);
        if (document == null) {
            document = new PdfDocument(path);
            _documents.put(path, document);
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary opened %s (%d pages)", path, document.countPages());

            Iterator<Map.Entry<String, PdfDocument>> it = _documents.entrySet().iterator();
            while (_documents.size() > _maxOpenDocuments && it.hasNext()) {
                Map.Entry<String, PdfDocument> eldest = it.next();
                if (eldest.getValue() != document) {
                    eldest.getValue().destroy();
                    it.remove();
                }
            }
        }
        return document;
    }

    private static LinkInfo scale(LinkInfo link, float sx, float sy) {
        RectF r = link.rect;
        float l = r.left * sx, t = r.top * sy, rt = r.right * sx, b = r.bottom * sy;
        if (link instanceof LinkInfoExternal) {
            return new LinkInfoExternal(l, t, rt, b, ((LinkInfoExternal) link).url);
        } else if (link instanceof LinkInfoInternal) {
            return new LinkInfoInternal(l, t, rt, b, ((LinkInfoInternal) link).pageNumber);
        } else if (link instanceof LinkInfoRemote) {
            LinkInfoRemote remote = (LinkInfoRemote) link;
            return new LinkInfoRemote(l, t, rt, b, remote.fileSpec, remote.pageNumber, remote.newWindow);
        }
        return link;
    }
}
