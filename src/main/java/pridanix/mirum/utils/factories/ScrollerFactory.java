package pridanix.mirum.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * This class was created to give us a way to inject OverScrollers.
 *
 */
public class ScrollerFactory {

    @Inject
    public ScrollerFactory()
    {

    }

    /**
     * Returns a new OverScroller on every call, so callers never share scroller state.
     */
    public OverScroller createOverScroller(Context context)
    {
        return new OverScroller(context);
    }
}
