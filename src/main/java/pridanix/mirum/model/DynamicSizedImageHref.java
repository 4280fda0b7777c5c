package pridanix.mirum.model;

import pridanix.mirum.model.vo.LinkDescriptor;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * An image link with its down-sampled variants (size in pixels to href). getHrefForSize picks the
 * smallest variant that still covers the requested size; the link's own href is the default.
 */
public class DynamicSizedImageHref implements Serializable {

    private static final long serialVersionUID = 1;

    private final String _defaultHref;
    private final TreeMap<Integer, String> _downSamples = new TreeMap<Integer, String>();

    public DynamicSizedImageHref(LinkDescriptor link) {
        _defaultHref = link.href;
        if (link.downSamplesDescriptor != null && link.downSamplesDescriptor.downSamples != null) {
            for (Map.Entry<Integer, String> entry : link.downSamplesDescriptor.downSamples.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    _downSamples.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public String getDefaultHref() {
        return _defaultHref;
    }

    /**
     * The href for an image of width by height pixels, scaled by imageSizePercent (1.0 = full
     * size). Falls back to the largest variant, then to the default href.
     */
    public String getHrefForSize(int width, int height, float imageSizePercent) {
        int size = Math.round(Math.max(width, height) * imageSizePercent);
        Map.Entry<Integer, String> entry = _downSamples.ceilingEntry(size);
        if (entry == null) {
            entry = _downSamples.lastEntry();
        }
        return entry != null ? entry.getValue() : _defaultHref;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DynamicSizedImageHref)) {
            return false;
        }
        DynamicSizedImageHref href = (DynamicSizedImageHref) other;
        return (_defaultHref == null ? href._defaultHref == null : _defaultHref.equals(href._defaultHref))
                && _downSamples.equals(href._downSamples);
    }

    @Override
    public int hashCode() {
        return (_defaultHref == null ? 0 : _defaultHref.hashCode()) * 31 + _downSamples.hashCode();
    }
}
