// Stand-in for the PDF renderer's link record (com.adobe.mupdf; the renderer is not rebuilt).
package com.adobe.mupdf;

/**
 * A link to a URL outside the document.
 */
public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
        super(left, top, right, bottom);
        this.url = url;
    }
}
