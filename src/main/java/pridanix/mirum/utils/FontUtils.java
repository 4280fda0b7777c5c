package pridanix.mirum.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Finds the typeface a card template names in "fontFace": a font file bundled under assets/fonts
 * ("Name" finds fonts/Name.ttf or fonts/Name.otf, a path such as "fonts/Name.ttf" is used as
 * is), otherwise a system font family such as "sans-serif-light".
 */
@Singleton
public class FontUtils {

    private static final String FONT_DIR = "fonts";

    private final AssetManager _assets;
    private List<String> _bundledFonts;

    @Inject
    public FontUtils(Context context) {
        _assets = context.getAssets();
    }

    /**
     * @return the typeface, or Typeface.DEFAULT when fontFace is null or empty
     */
    public Typeface getFontFace(String fontFace) {
        if (fontFace == null || fontFace.isEmpty()) {
            return Typeface.DEFAULT;
        }
        String path = findAsset(fontFace);
        Typeface typeface = path == null ? null : TypefaceUtils.load(_assets, path);
        return typeface != null ? typeface : Typeface.create(fontFace, Typeface.NORMAL);
    }

    private synchronized String findAsset(String fontFace) {
        if (fontFace.contains("/")) {
            return fontFace;
        }
        if (_bundledFonts == null) {
            try {
                String[] files = _assets.list(FONT_DIR);
                _bundledFonts = files == null ? Arrays.<String>asList() : Arrays.asList(files);
            } catch (IOException e) {
                _bundledFonts = Arrays.asList();
            }
        }
        for (String candidate : new String[]{fontFace, fontFace + ".ttf", fontFace + ".otf"}) {
            if (_bundledFonts.contains(candidate)) {
                return FONT_DIR + "/" + candidate;
            }
        }
        return null;
    }
}
