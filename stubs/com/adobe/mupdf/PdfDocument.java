// Stand-in for the PDF renderer (not rebuilt): it reads only the page count, page sizes and link annotations (URI and page destinations) from the file and draws a plain placeholder bitmap of the asked size.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open PDF document. Page sizes are in PDF points; link rectangles too.
 */
public class PdfDocument {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+0\\s+R");
    private static final Pattern ANNOTS = Pattern.compile("/Annots\\s*\\[([^\\]]*)\\]");
    private static final Pattern RECT = Pattern.compile("/Rect\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");
    private static final Pattern URI = Pattern.compile("/URI\\s*\\(([^)]*)\\)");
    private static final Pattern DEST = Pattern.compile("/(?:Dest|D)\\s*\\[\\s*(\\d+)\\s+0\\s+R");

    private final List<PointF> _pageSizes = new ArrayList<PointF>();
    private final List<LinkInfo[]> _pageLinks = new ArrayList<LinkInfo[]>();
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
        readLinks(text);
    }

    /**
     * Link annotations of each page object (in file order), with their rectangles turned to a
     * top-left origin as the renderer gives them.
     */
    private void readLinks(String text) {
        Map<String, String> objects = new HashMap<String, String>();
        List<String> pageObjects = new ArrayList<String>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find()) {
                pageObjects.add(object.group(1));
            }
        }
        for (int page = 0; page < _pageCount; page++) {
            List<LinkInfo> links = new ArrayList<LinkInfo>();
            Matcher annots = page < pageObjects.size() ? ANNOTS.matcher(objects.get(pageObjects.get(page))) : null;
            if (annots != null && annots.find()) {
                float height = getPageSize(page).y;
                Matcher ref = REF.matcher(annots.group(1));
                while (ref.find()) {
                    String annot = objects.get(ref.group(1));
                    Matcher rect = annot == null ? null : RECT.matcher(annot);
                    if (rect == null || !annot.contains("/Link") || !rect.find()) {
                        continue;
                    }
                    float l = Float.parseFloat(rect.group(1)), t = height - Float.parseFloat(rect.group(4));
                    float r = Float.parseFloat(rect.group(3)), b = height - Float.parseFloat(rect.group(2));
                    Matcher uri = URI.matcher(annot);
                    Matcher dest = DEST.matcher(annot);
                    if (uri.find()) {
                        links.add(new LinkInfoExternal(l, t, r, b, uri.group(1)));
                    } else if (dest.find() && pageObjects.contains(dest.group(1))) {
                        links.add(new LinkInfoInternal(l, t, r, b, pageObjects.indexOf(dest.group(1))));
                    }
                }
            }
            _pageLinks.add(links.toArray(new LinkInfo[0]));
        }
    }

    public int countPages() {
        return _pageCount;
    }

    public PointF getPageSize(int page) {
        checkPage(page);
        // Pages without a box of their own inherit the last one given.
        return new PointF(_pageSizes.get(Math.min(page, _pageSizes.size() - 1)).x, _pageSizes.get(Math.min(page, _pageSizes.size() - 1)).y);
    }

    public LinkInfo[] getPageLinks(int page) {
        checkPage(page);
        return _pageLinks.get(page);
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * bitmap, which must be at least patchW x patchH.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        checkPage(page);
        Canvas canvas = new Canvas(bitmap);
        // The stub only fills the bitmap with white and outlines the page border in light grey,
        // shifted by the patch origin so that the patch's top-left pixel lines up with the
        // bitmap's. It draws none of the page's text or images, unlike the library's renderer,
        // which paints the page content into the patch.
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
