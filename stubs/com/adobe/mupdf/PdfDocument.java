// Stand-in for the PDF renderer (not rebuilt): it reads only the page count and page sizes from the file and draws a plain placeholder bitmap of the asked size.
package com.adobe.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open PDF document. Page sizes are in PDF points; link rectangles too.
 */
public class PdfDocument {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final List<PointF> _pageSizes = new ArrayList<PointF>();
    private final int _pageCount;

    public PdfDocument(String path) throws IOException {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + path);
        }
        int pages = 0;
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            pages++;
        }
        Matcher box = MEDIA_BOX.matcher(text);
        while (box.find()) {
            _pageSizes.add(new PointF(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                    Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))));
        }
        if (_pageSizes.isEmpty()) {
            throw new IOException("No page size in " + path);
        }
        _pageCount = Math.max(pages, 1);
    }

    public int countPages() {
        return _pageCount;
    }

    public PointF getPageSize(int page) {
        checkPage(page);
        // Pages without a box of their own inherit the last one given.
        return new PointF(_pageSizes.get(Math.min(page, _pageSizes.size() - 1)).x, _pageSizes.get(Math.min(page, _pageSizes.size() - 1)).y);
    }

    /**
     * The stand-in reads no links.
     */
    public LinkInfo[] getPageLinks(int page) {
        checkPage(page);
        return new LinkInfo[0];
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * bitmap, which must be at least patchW x patchH.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        checkPage(page);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(-patchX, -patchY, pageW - patchX - 1, pageH - patchY - 1, paint);
    }

    public void destroy() {
        _pageSizes.clear();
    }

    private void checkPage(int page) {
        if (page < 0 || page >= _pageCount) {
            throw new IndexOutOfBoundsException("Page " + page + " of " + _pageCount);
        }
    }
}
