package pridanix.mirum.content;

import android.graphics.Rect;

/**
 * Content that is told when its scale changes and which viewport to place itself in while scaled.
 */
public interface IScalableContent
{
    /**
     * Defines the method for notifying scale change of content
     * @param scalingFactor: The scaling factor to be applied to the content
     * @param maximumAllowableScalingFactor: The maximum allowable scaling factor
     * @param scaledViewportArea: The rectangle area representing the Viewport in scaling coordinate
     */
    void setScalingFactor(float scalingFactor, float maximumAllowableScalingFactor, Rect scaledViewportArea, boolean isContentScalingDown);

    /**
     * Defines the method for setting the viewport (placement rect calculation)
     * @param viewport The viewport rectangle
     */
    void setViewportWhenScaled(Rect viewport, boolean isInitialPassWhileScaling);
}
