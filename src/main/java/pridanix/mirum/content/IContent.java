package pridanix.mirum.content;

import pridanix.mirum.content.delegates.IContentLifecycle;

import android.view.View;

/**
 * Contract for content shown in a collection: its View, its lifecycle delegate, layer type support
 * and a memory estimate for each lifecycle state.
 */
public interface IContent
{
    /**
     * Set the layer type as specified in the Android.view.View.setLayerType(int)
     *
     * @param layerType Any of the layer types defined in View, or -1 to indicate that a default layer type should be applied
     * @return Returns true if the given layer type is supported
     */
    boolean setLayerType(int layerType);

    /**
     * This is helpful so that UI can display, configure, and listen to changes in the LifecycleState
     *
     * @return The lifecycle delegate which manages state of this content.
     */
    IContentLifecycle getLifecycleDelegate();

    /**
     * Used to pass along the View for the current content
     *
     * @return The View for the respective type of content
     */
    View getView();

    /**
     * Provides a value corresponding to how much RAM space this class uses at a given LifecycleState. This is for
     * analytics / debugging only.
     *
     * @param state The LifecycleState for which to return the memory use estimate.
     * @return The number of bytes needed to store this instances data.
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
