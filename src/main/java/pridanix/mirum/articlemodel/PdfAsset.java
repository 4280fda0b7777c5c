package pridanix.mirum.articlemodel;

import com.adobe.mupdf.LinkInfo;

import android.net.Uri;

/** One page of a PDF file. */
public class PdfAsset extends Asset {

    /** Zero-based page of the PDF file this asset shows. */
    public final int pageIndex;
    /** The links of the page; filled in by the renderer once the page has been opened. */
    public volatile LinkInfo[] hyperLinks;

    public PdfAsset(Uri uri, String source, Dimension size, int pageIndex) {
        super(uri, source, size);
        this.pageIndex = pageIndex;
    }
}
