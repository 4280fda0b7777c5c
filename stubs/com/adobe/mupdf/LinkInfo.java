// Stand-in for the PDF renderer's link record (com.adobe.mupdf; the renderer is not rebuilt).
package com.adobe.mupdf;

import android.graphics.RectF;

/**
 * A link on a PDF page: its area, and the area scaled to the current view, which the viewer sets.
 */
public abstract class LinkInfo {
    public final RectF rect;
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
