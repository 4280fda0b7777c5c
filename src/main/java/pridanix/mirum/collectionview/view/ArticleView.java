package pridanix.mirum.collectionview.view;

import android.content.Context;

/**
 * Entity view of an article. The article content controller's view sits at index 0, under the
 * splash screen and paywall overlays.
 */
public class ArticleView extends EntityView {

    public ArticleView(Context context) {
        super(context);
        // The article background stays black while content loads behind the splash screen.
        setBackgroundColor(0xFF000000);
    }
}
