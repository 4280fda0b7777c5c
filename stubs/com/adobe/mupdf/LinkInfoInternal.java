// Stand-in for the PDF renderer's link record (com.adobe.mupdf; the renderer is not rebuilt).
package com.adobe.mupdf;

/**
 * A link to a page of the same document.
 */
public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
