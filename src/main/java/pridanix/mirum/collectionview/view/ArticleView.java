package pridanix.mirum.collectionview.view;

import android.content.Context;
import android.view.View;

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

    /**
     * Content controllers size their view with plain ViewGroup params, also after it was added;
     * they are taken over as frame params before measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
