package pridanix.mirum.utils;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.HorizontalJustification;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.ScalingBehavior;
import pridanix.mirum.articlemodel.VerticalJustification;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.BitmapFactory;

import android.graphics.Point;
import android.graphics.Rect;

import javax.inject.Inject;

public class PdfUtils
{
  public static boolean enableMuPDF = true;
  
  ///////////////////////////////////////////////////////////////////////////
  // Public Functions
  //////////////////////////////////////////////////////////////////////////
  public static Dimension calScaledSize(Dimension i_imageSize, double i_scale)
  {
    // Each side is rounded separately: 100x50 at 1.5 gives 150x75, and 3x3 at 0.5 gives 2x2.
    Dimension renderedSize = new Dimension((int)Math.round(i_imageSize.width * i_scale), (int)Math.round(i_imageSize.height * i_scale));
    return renderedSize;
  }

  /**
   * Calculate the box that contains the overlay.
   * 
   * @param windowSize
   * @param sourceSize
   * @param scalingBehavior
   * @param zoomLevel
   * @param vertJustification
   * @param horzJustification
   * @return Rectangle that contains the overlay
   */
  static public Rect calculateOverlayRect(Dimension windowSize, Dimension sourceSize, ScalingBehavior scalingBehavior, double zoomLevel,
      VerticalJustification vertJustification, HorizontalJustification horzJustification)
  {
    // Returns null when either size is absent or isNull, and logs an error.
    Rect overlayRect = null;

    if (null == windowSize || windowSize.isNull())
    {
      DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
    }
    else if (null == sourceSize || sourceSize.isNull())
    {
      DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
    }
    else
    {
      double xscale = 1.0;
      double yscale = xscale;

      if (scalingBehavior == ScalingBehavior.ISOMORPHIC)
      {
        // Use minimum "fitting" dimension for both h and v to maintain aspect ratio
        xscale = (double) windowSize.width / (double) sourceSize.width;
        yscale = (double) windowSize.height / (double) sourceSize.height;
        // For a 800x600 window and 400x400 source, the scales are 2.0 and 1.5, and both become
        // 1.5, giving 600x600.
        yscale = xscale = Math.min(xscale, yscale);
      }
      else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC)
      {
        // stretch in both directions to get a guaranteed fit
        xscale = (double) windowSize.width / (double) sourceSize.width;
        yscale = (double) windowSize.height / (double) sourceSize.height;
      }
      else
      {
        // Use zoom level
        xscale = yscale = zoomLevel;
      }

      int xoffset = 0;
      int yoffset = 0;

      // Clamping to the window keeps the offsets below at zero or more. In the example, centering
      // 600 in 800 gives xoffset 100.
      int w = (int) Math.min(Math.round(xscale * (double) sourceSize.width), windowSize.width); // Constrain to window
      int h = (int) Math.min(Math.round(yscale * (double) sourceSize.height), windowSize.height);
      if (vertJustification == VerticalJustification.TOP)
        yoffset = 0;
      else if (vertJustification == VerticalJustification.BOTTOM)
        yoffset = windowSize.height - h;
      else
        // Center is the default
        yoffset = (windowSize.height - h) / 2;

      if (horzJustification == HorizontalJustification.LEFT)
        xoffset = 0;
      else if (horzJustification == HorizontalJustification.RIGHT)
        xoffset = windowSize.width - w;
      else
        // Center is the default
        xoffset = (windowSize.width - w) / 2;

      // Rect takes left, top, right, bottom.
      overlayRect = new Rect(xoffset, yoffset, xoffset + w, yoffset + h);
    }

    return overlayRect;
  }

  /**
   * Calculate the crop(aka srcRect) rectangle for the overlay render "view"
   * 
   * @param windowSize
   * @param sourceSize
   * @param scalingBehavior
   * @param zoomLevel
   * @param vertJustification
   * @param horzJustification
   * @return Rectangle srcRect which can be used to crop the view of the rendered image
   */
  static public Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension sourceSize, Rect viewportRect, ScalingBehavior scalingBehavior, double zoomLevel,
	      VerticalJustification vertJustification, HorizontalJustification horzJustification)
  {
    // Source image dimension, scaled by zoom factor
    int srcWidth = (int)Math.round(sourceSize.width * zoomLevel);
    // Uses zoomLevel whatever the scaling behavior is.
    int srcHeight = (int)Math.round(sourceSize.height * zoomLevel);

    // Source rectangle, as per aspect ratio preferences
    Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
    
    // Now get the window coord location for the top-left corner
    Point srcOffset = calculateOverlayOffset(windowSize, sourceSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
 
    // Offset the source rect with that location
    srcRect.offset(srcOffset.x, srcOffset.y);
    

    // Finally, do the clipping per viewport request, if any
    if (viewportRect != null && !viewportRect.isEmpty())
    {
      // intersect clips srcRect in place. With no overlap the rect is emptied to 0,0,0,0.
      if (!srcRect.intersect(viewportRect))
        srcRect.setEmpty();
    }
    
    // Now offset it becasue source starts at 0,0 and subsequent code using this rect will try to offset it also!
    int x = (srcRect.left >= srcOffset.x ? srcRect.left - srcOffset.x : srcRect.left);
    // Converts back to coordinates relative to the overlay: with offset 100 and a clipped left of
    // 150, x becomes 50. An emptied rect lies below a positive offset and keeps its values.
    int y = (srcRect.top >= srcOffset.y ? srcRect.top - srcOffset.y : srcRect.top);
    srcRect.set(x, y, x + srcRect.width(), y + srcRect.height());
    
    return srcRect;
  }

  // Calculate the window coordinates for the left-top corner of the overlay, using justification, scaling prefs,
  // windowSize and sourceSize
  static private Point calculateOverlayOffset(Dimension windowSize, Dimension sourceSize, ScalingBehavior scalingBehavior, double zoomLevel,
      VerticalJustification vertJustification, HorizontalJustification horzJustification)
  {
    Rect overlayRect = calculateOverlayRect(windowSize, sourceSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
    // Only the top-left corner of the overlay rect is used.
    if (null == overlayRect)
      return new Point(0, 0);
    return new Point(overlayRect.left, overlayRect.top);
  }

  // Scale factor that keeps the larger side of the asset within the maximum bitmap size
  static public float calculateMaxAnchorScalingFactor(PdfAsset pageObj)
  {
    // Returns 1.0 when there is no asset or its size isNull. A 2000x1000 page gives
    // MAX_BITMAP_SIZE / 2000.
    float maxAnchorSizeScale = 1.0f;
    if (null != pageObj && !pageObj.size.isNull())
    {
      int maxDim = Math.max(pageObj.size.width, pageObj.size.height);
      maxAnchorSizeScale = BitmapFactory.MAX_BITMAP_SIZE / (float) maxDim;
    }
    return maxAnchorSizeScale;
  }
  
  static public String getSourceWithoutPageIndex(String iSrc)
  {
    // Strips only a trailing '#' plus digits: "doc.pdf#3" becomes "doc.pdf", and "doc.pdf#a" is
    // unchanged.
    return iSrc.replaceAll("#[0-9]+$", "");
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Data Members
  //////////////////////////////////////////////////////////////////////////
  
  @Inject
  static PreferencesService _preferencesService;
}
