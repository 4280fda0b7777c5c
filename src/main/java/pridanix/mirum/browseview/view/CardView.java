/*
 * Displays one card in the browse list: a thumbnail, up to three text fields and colored borders,
 * all sized and placed from a precomputed card template. The constructor injects its services and
 * wires click and gesture handling. `setDistilledTemplate` looks up the child views and styles
 * them, and `setCard` fills the text fields and decides whether the card can be clicked.
 * `onMeasure` reapplies the styling, measures everything at exact template sizes and starts the
 * thumbnail load. If the template is not ready yet, it waits for a signal and then asks for a new
 * layout. The thumbnail URL is built on a background executor and loaded by Glide on the UI
 * thread. Finishing, failing or detaching funnels into `onThumbnailDone`, which notifies the
 * listener and requests or cancels prefetching. Taps disable clicking until the click handler
 * re-enables it. `setDistilledTemplate` must run before `setCard`, which writes into the text
 * views it finds.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.browseview.utils.ReplacementTokenParser;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.glide.DpsGlideUrl;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DistilledCardTemplate;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.operation.prefetch.PrefetchManager;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.FontUtils;
import pridanix.mirum.utils.PerformanceLogger;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.UriUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The {@link CardView} view is a card template container. It is composed
 * of an image thumbnail and up to three {@link TextView TextViews}.
 */
public class CardView extends ViewGroup implements HasOnGestureListener
{
    /**
     * Injected services, filled by the application graph in the constructor; they are null before
     * that call returns.
     */
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    FontUtils _fontUtils;
    @Inject
    PrefetchManager _prefetchManager;
    @Inject
    ApplicationDownloadManager _downloadManager;
    @Inject
    DeviceUtils _deviceUtils;

    /*
    * The database properties
    */
    private Card _card;
    /**
     * Parent collection element set from outside; when it is null, `openNewFragment` records no
     * scroll position, tracks no click and navigates with a null `LoadAt`.
     */
    private CollectionElement _collectionElement = null;
    /**
     * Supplies the navigation controller for banner links and the activity used for navigation;
     * set via `setCollectionContext` before any click.
     */
    private CollectionContext _collectionContext = null;

    /*
    * The sub views
    */
    private ImageView _thumbnail;
    /**
     * All child views are found by id in `setDistilledTemplate`, so they are null until a template
     * is first set.
     */
    private View _thumbnailBackground;

    private LinearLayout _metadataGroup;
    private TextView _field1;
    private TextView _field2;
    private TextView _field3;
    private View _transitionView;

    /*
    * Used to cache information about the view
    */
    private DistilledCardTemplate _distilledTemplate = null;

    /**
     * Lets `loadImage`, which runs on every measure pass, start at most one thumbnail request per
     * card; `setCard` resets it when the view is reused for another card.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    /**
     * Kept for token parsing and Glide; the Glide path casts it to `Activity`, so the view must be
     * inflated with an activity context.
     */
    private Context _context;

    /**
     * Used to refresh the layout after the template variables have been distilled.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // The signal may dispatch off the UI thread, so `requestLayout` is posted to this
            // view's queue to run on the UI thread.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestLayout();
                }
            });
        }
    };

    /**
     * Runs from `performClick` in the gesture listener, after clicking has been disabled. Every
     * branch, or the navigation it triggers, re-enables clicking.
     */
    View.OnClickListener _cardViewOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContentElement<?> content = _card.getContentElement();
            // Articles and collections navigate within the app; banners follow their web link URL.
            if (content instanceof Article || content instanceof Collection)
            {
                openNewFragment();
            }
            else if (content instanceof Banner)
            {
                Banner banner = (Banner) content;
                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                // Parsing goes by scheme, for example `navto:...` goes to `handleNavToUri` with
                // this card, `goto:...` goes to `handleGoToUri`, and `https:...` goes to
                // `UriUtils` with the third argument true because it is an HTTP URI.
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();

                // Handle the banner link according to its scheme
                if ("navto".equalsIgnoreCase(scheme))
                {
                    _collectionContext.getNavigationController().handleNavToUri(uri, CardView.this);
                }
                else if ("goto".equalsIgnoreCase(scheme))
                {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                }
                else
                {
                    // The third argument is true only for http(s) or file URIs.
                    UriUtils.handleUri(null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }
                setClickable(true);
            }
            else
            {
                // Clicking is re-enabled before throwing so the card does not stay unclickable if
                // the exception is caught higher up.
                setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    /**
     * It is volatile so a listener set on one thread is seen by `onThumbnailDone` running on
     * another.
     */
    private volatile CardViewListener _cardViewListener = null;
    /**
     * Latched to true by the first `onThumbnailDone` call, and nothing here clears it. `setCard`
     * does not reset it either, so `onThumbnailDone()` reaches the listener at most once per view.
     */
    private final AtomicBoolean _isThumbnailDone = new AtomicBoolean(false);
    /**
     * The theme's selectable background is drawn over the whole card in `draw`, so press feedback
     * shows above the thumbnail and text.
     */
    private Drawable _foregroundDrawable;
    /**
     * Handed out through `getOnGestureListener`; taps reach the card through it, not through
     * `onTouchEvent`.
     */
    private OnGestureListener _gestureListener;

    /**
     * Creates the card view and wires the click and gesture handling.
     */
    public CardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Kept because the parser, Glide and the destroyed-activity check all need the context,
        // not just the view.
        _context = context;
        // A view inflated from XML is not created by the graph, so it injects itself here; any use
        // of a service before this line would see null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Wire the onClickListener
        setOnClickListener(_cardViewOnClickListener);

        // `obtainStyledAttributes` resolves the attribute against the current theme, and `recycle`
        // returns the `TypedArray` once the drawable has been read.
        int[] customAttrs = {android.R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(customAttrs);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();

        // The callback lets the drawable's state animations invalidate this view; `verifyDrawable`
        // below accepts it as one of this view's drawables.
        _foregroundDrawable.setCallback(this);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onShowPress(final MotionEvent e)
            {
                // The press highlight shows only for clickable cards, so a banner without a web
                // link gives no feedback.
                if (isClickable())
                {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e)
            {
                // Starts true, so a tap on a card that is not clickable is still reported as
                // handled even though no click runs.
                boolean didClick = true;
                if (isClickable())
                {
                    // Clicking is disabled before `performClick` so a second tap is ignored until
                    // the click handler, or the navigation it starts, calls `setClickable(true)`.
                    setClickable(false);
                    setPressed(true);
                    // a task is posted to revert the "setPressed(true)" request
                    postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    // `performClick` runs `_cardViewOnClickListener` synchronously, so by the time
                    // it returns, clicking may already be re-enabled.
                    didClick = performClick();
                }
                return didClick;
            }

            @Override
            public void onLongPress(final MotionEvent e)
            {
                // A long press also shows the pressed state briefly and fires the long click
                // listener, again only for clickable cards.
                if (isClickable())
                {
                    setPressed(true);
                    // a task is posted to revert the "setPressed(true)" request
                    postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev)
            {
                // Focus is requested on release only when the view takes focus in touch mode and
                // does not have it yet.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused())
                {
                    requestFocus();
                }

                return true;
            }

            // Once the gesture turns into a scroll, the highlight from `onShowPress` is cleared;
            // returning null means the card offers no scrolling of its own.
            @Override
            public ScrollDescriptor canScroll(Vector2D scrollDelta)
            {
                // Cancel the pressed state that was set by onShowPress
                setPressed(false);
                // This view does not scroll
                return null;
            }
        };
    }

    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate)
    {
        // Compared by identity, so setting the same template again skips the view lookups and
        // restyling.
        if (distilledTemplate != _distilledTemplate)
        {
            // Set the new template
            _distilledTemplate = distilledTemplate;

            // Get references to the views
            _thumbnail = (ImageView) findViewById(R.id.card_thumbnail);
            // Lookups assume the inflated layout contains every one of these ids; a missing one
            // leaves a null field that later calls dereference.
            _thumbnailBackground = findViewById(R.id.card_thumbnail_background);

            _metadataGroup = (LinearLayout) findViewById(R.id.card_metadata_group);
            _field1 = (TextView) findViewById(R.id.card_textfield_1);
            _field2 = (TextView) findViewById(R.id.card_textfield_2);
            _field3 = (TextView) findViewById(R.id.card_textfield_3);

            // The transition view covers the whole card and is faded by `showTransitionView` and
            // `hideTransitionView`.
            _transitionView = findViewById(R.id.card_transition_screen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Shared-element transitions need transition names that are unique within the
                // hierarchy, so each card gets a random UUID.
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            // If `setCard` has not run yet, the text fields are empty and all three are hidden;
            // `onMeasure` applies the properties again later.
            updateTemplateProperties();
        }
    }

    /**
     * @return the distilled template used to display in this card.
     */
    public DistilledCardTemplate getDistilledCardTemplate()
    {
        return _distilledTemplate;
    }

    /**
     * Updates the template properties
     */
    @SuppressLint("NewApi")
    private void updateTemplateProperties()
    {
        // Ignore properties which have not been initialized
        if (_distilledTemplate.initialized)
        {
            // Margins come from the template rather than from XML. The cast requires the parent to
            // be a `RecyclerView`, otherwise it fails with a `ClassCastException`.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
            // Set the margins (Padding is set when the specific fields are modified)
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
                    _distilledTemplate.marginRight, _distilledTemplate.marginBottom);

            setLayoutParams(lp);

            // Set the view background color
            setBackgroundColor(_distilledTemplate.backgroundColor);

            // Set the Image Tint
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            // The overlay is drawn with `SRC_OVER`, so a translucent overlay color tints the
            // image, and the background color shows through while no image is loaded.
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            // Apply the Field 1 if it exists
            DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and the card gave it text. For
            // example, if field1 is defined but its parsed text is empty, it is set to `GONE` and
            // the vertical `LinearLayout` gives it no space.
            if (field != null && _field1.getText().length() != 0)
            {
                _field1.setVisibility(VISIBLE);
                // Fresh layout params per pass, so margins from an earlier template or card do not
                // carry over.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field1.setWidth(field.width);
                _field1.setBackgroundColor(field.backgroundColor);

                _field1.setTextColor(field.fontColor);
                _field1.setTextSize(field.fontSize);
                // Extra line height is added in pixels with a multiplier of 1.0, so line spacing
                // is not scaled.
                _field1.setLineSpacing(field.addedLineHeight, 1.0f);
                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Letter spacing is applied only on Lollipop and later, where
                    // `setLetterSpacing` exists.
                    _field1.setLetterSpacing(field.letterSpacing);
                }
                // `CENTER` maps to horizontal centering; `LEFT` and any other value align left.
                switch (field.align)
                {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }
                _field1.setPadding(field.paddingLeft, field.paddingTop,
                        field.paddingRight, field.paddingBottom);

                _field1.setLayoutParams(llp);
            }
            else
            {
                _field1.setVisibility(GONE);
            }

            // Apply the Field 2 if it exists
            field = _distilledTemplate.metadataGroup.field2;
            // Same rules as field1; only the point where the typeface is set differs.
            if (field != null && _field2.getText().length() != 0)
            {
                _field2.setVisibility(VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field2.setWidth(field.width);
                _field2.setBackgroundColor(field.backgroundColor);

                _field2.setTextColor(field.fontColor);
                _field2.setTextSize(field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    _field2.setLetterSpacing(field.letterSpacing);
                }
                switch (field.align)
                {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }
                _field2.setPadding(field.paddingLeft, field.paddingTop,
                        field.paddingRight, field.paddingBottom);

                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
            }
            else
            {
                _field2.setVisibility(GONE);
            }

            // Apply the Field 3 if it exists
            field = _distilledTemplate.metadataGroup.field3;
            // Same rules as field1: defined in the template and given non-empty text, otherwise
            // `GONE`.
            if (field != null && _field3.getText().length() != 0)
            {
                _field3.setVisibility(VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field3.setWidth(field.width);
                _field3.setBackgroundColor(field.backgroundColor);

                _field3.setTextColor(field.fontColor);
                _field3.setTextSize(field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1.0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    _field3.setLetterSpacing(field.letterSpacing);
                }
                switch (field.align)
                {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }
                _field3.setPadding(field.paddingLeft, field.paddingTop,
                        field.paddingRight, field.paddingBottom);

                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
            }
            else
            {
                _field3.setVisibility(GONE);
            }

            // Apply the metadata padding
            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
                    _distilledTemplate.metadataGroup.paddingTop,
                    _distilledTemplate.metadataGroup.paddingRight,
                    _distilledTemplate.metadataGroup.paddingBottom);

            // Positions the visible fields inside the group: `BOTTOM` and `CENTER` map to the
            // matching vertical gravity, and anything else sits at the top.
            switch (_distilledTemplate.metadataGroup.align)
            {
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }

            // Apply the metadata group background
            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    /**
     * Measures the card and its sub views using the distilled template sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The transition view is measured with the parent's specs even before the template is
        // ready, so it always has a size for `onLayout`.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);
        // Only measure by the template if it has already initialized
        if (_distilledTemplate.initialized)
        {
            // Update the template properties (this updates all the sub views)
            updateTemplateProperties();

            // Measure this view at the template size
            super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));


            // Every child gets an exact size from the template. For example, a template of 300x400
            // with a 300x200 image measures the card at 300x400 whatever the parent offered, and
            // both image views at 300x200. `loadImage` then runs on every pass, relying on its
            // flag to load only once.
            _thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

            // Measure the thumbnail
            _thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

            // Measure the metadata group
            _metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

            // Load the thumbnail
            loadImage();
        }
        else
        {
            // Add a refresher handler to make sure layout is refreshed after the distilled template
            // values are set.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            // Until the template is initialized, the card registers `_cardRefresherHandler` on
            // `distillationComplete` and measures with the parent's specs; the handler's posted
            // `requestLayout` brings it back here once the values exist.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Uses local coordinates, so a card placed at l=40, r=340 lays the transition view out
        // from 0 to 300.
        _transitionView.layout(0, 0, (r - l), (b - t));
        // Only layout if the template has already initialized
        if (_distilledTemplate.initialized)
        {
            // Layout the thumbnail
            if (_distilledTemplate.image.isVisible)
            {
                // Image and metadata bounds are absolute positions inside the card taken from the
                // template. When `image.isVisible` is false, the thumbnail views are measured but
                // not laid out.
                _thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
                        _distilledTemplate.image.right, _distilledTemplate.image.bottom);
                _thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top,
                        _distilledTemplate.image.right, _distilledTemplate.image.bottom);
            }
            // Layout the metadata group
            _metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Borders are painted after the children so they sit on top of the thumbnail and text.
        super.dispatchDraw(canvas);
        // Only draw if the template has already initialized
        if (_distilledTemplate.initialized)
        {
            // Draw the borders
            int width = getMeasuredWidth();
            // Measured size equals the template size once initialized, because `onMeasure` used
            // exact specs.
            int height = getMeasuredHeight();

            Paint paint = new Paint();

            // Draw the right border
            paint.setColor(_distilledTemplate.borderRight.color);
            // Each border is a filled band along one edge. With width 300 and a right stroke of 2,
            // the right border covers x from 298 to 300. The top border is painted last, so it
            // covers the corners it shares.
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, paint);
            // Draw the left border
            paint.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, paint);
            // Draw the bottom border
            paint.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, paint);
            // Draw the top border
            paint.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, paint);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Pressed and focused states are forwarded to the foreground drawable, and the view is
        // invalidated so the highlight is redrawn.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
    {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        // Keeps the foreground covering the full card whenever its size changes.
        _foregroundDrawable.setBounds(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Drawn after `super.draw` so the press highlight covers the children and borders.
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Without accepting `_foregroundDrawable` here, its invalidation requests would be ignored
        // and its state animations would not show.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        // Skips the foreground's state animation, as for the view's own drawables.
        _foregroundDrawable.jumpToCurrentState();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        // Passes the touch point so a ripple foreground starts from where the finger is.
        _foregroundDrawable.setHotspot(x, y);
    }

    /**
     * Sets the child views
     *
     * @param card The card to be applied to the child views
     */
    public void setCard(Card card)
    {
        // Called when a recycled view is bound to a new card.
        _card = card;
        if (_thumbnail != null)
        {
            // Clears the previous card's image right away; `_thumbnail` is null only if no
            // template has been set yet.
            _thumbnail.setImageResource(android.R.color.transparent);
        }
        // Resetting the flag lets the next measure pass start a thumbnail load for the new card.
        _thumbnailImageLoaded.set(false);
        ContentElement<?> content = card.getContentElement();

        // The visible text of the fields is joined for accessibility. For example, field1 "Title"
        // and field3 "Author" give "Title Author", while only field2 "X" gives " X" with a leading
        // space. With no fields the result is empty and the `noTitle` string is used instead.
        String contentDescription = "";

        // Parse the Token Strings
        CardTemplateDescriptor.MetadataGroup group = card.getTemplate().getMetadataGroup();
        // field 1
        if (group.field1 != null)
        {
            // The template text is run through `ReplacementTokenParser` with this card's content
            // and the view's context before it is displayed.
            String parsedString = ReplacementTokenParser.parseTokenString(group.field1.text, content, _context);
            _field1.setText(parsedString);
            contentDescription = parsedString;
        }
        else
        {
            _field1.setText("");
        }

        // field 2
        if (group.field2 != null)
        {
            String parsedString = ReplacementTokenParser.parseTokenString(group.field2.text, content, _context);
            _field2.setText(parsedString);
            contentDescription = contentDescription + " " + parsedString;
        }
        else
        {
            _field2.setText("");
        }

        // field 3
        if (group.field3 != null)
        {
            String parsedString = ReplacementTokenParser.parseTokenString(group.field3.text, content, _context);
            _field3.setText(parsedString);
            contentDescription = contentDescription + " " + parsedString;
        }
        else
        {
            _field3.setText("");
        }

        // Set after the text so the description matches what is displayed. Clickability is then
        // derived from the content type.
        setContentDescriptionForAccessibility(contentDescription);

        // Enable Clicks
        setClickable(isContentClickable(content));
    }

    /**
     * Anything that is not a `Banner` is clickable. A banner is clickable only when its tap action
     * is `WEB_LINK` and it has a non-null URL, which is the case the click listener's banner
     * branch handles.
     */
    private boolean isContentClickable(ContentElement contentElement)
    {
        boolean isContentClickable = true;
        if (contentElement instanceof Banner)
        {
            Banner banner = (Banner) contentElement;
            if (!(banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null))
            {
                isContentClickable = false;
            }
        }
        return isContentClickable;
    }

    /**
     * Sets the parent Collection Element (What parent collection populated this card view?)
     *
     * @param collectionElement The Collection Element parent
     */
    public void setParentCollectionElement(CollectionElement collectionElement)
    {
        _collectionElement = collectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext)
    {
        _collectionContext = collectionContext;
    }

    public Card getCard()
    {
        return _card;
    }

    // Forwards the touch position as the drawable hotspot; gestures are handled by the gesture listener.
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only forwards the hotspot for the ripple. Returning false leaves the touch unconsumed,
        // and taps are delivered through `_gestureListener`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            drawableHotspotChanged(event.getX(), event.getY());
        }

        return false;
    }

    /**
     * Set's the content description for accessibility
     * @param contentDescription the content description
     */
    public void setContentDescriptionForAccessibility(String contentDescription) {
        // Guava's `isNullOrEmpty` treats null and "" alike, so a description made only of spaces
        // is still used as it is.
        if (!Strings.isNullOrEmpty(contentDescription)) {
            setContentDescription(contentDescription);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }

    /**
     * @param content The content element of the clicked card.
     * @return <code>true</code> if the content is a Collection that should open directly to its content,
     * either because the browse page is skipped by preference or because it opens to the content view.
     */
    private boolean shouldSkipLevel(ContentElement<?> content)
    {
        boolean isShell = false;
        // The preference is read for every content type but matters only for collections. A
        // non-collection always gives false.
        boolean skipToArticle = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
        if (content instanceof Collection)
        {
            Collection c = (Collection) content;
            isShell = skipToArticle || Collection.OpenTo.CONTENT_VIEW == c.getOpenTo();
        }
        return isShell;
    }

    /**
     * Launches a new fragment if the user clicks a article or collection
     */
    private void openNewFragment()
    {
        // The current activity is checked first; when it is null, only a warning is logged and no
        // navigation happens.
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null)
        {
            // An unversioned element's reference is updated with `false` before navigating.
            if (!_card.getCollectionElement().isVersioned())
            {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }

            final ContentElement<?> content = _card.getContentElement();
            // Stays null unless a parent collection element is known. It is then passed, along
            // with this card, to the activity's `navigateTo`.
            LoadAt loadAt = null;
            if (_collectionElement != null)
            {
                // Remember the scroll position in the parent collection
                CollectionScrollPosition scrollPosition = new CollectionScrollPosition(content.getName());
                // The scroll position is keyed by the clicked content's name and persisted in the
                // background, so the parent collection can return to this card.
                _collectionElement.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                _collectionElement.backgroundPersist();

                ContentElement<?> contentElement = _collectionElement.getContentElement();
                // Inside a search result collection, the target is loaded through the search
                // keyword, with a child target of type `VIEW` for collections and `ARTICLE`
                // otherwise.
                if (contentElement instanceof Collection && ((Collection) contentElement).isSearch())
                {
                    LoadAt.TargetType targetType = (content instanceof Collection) ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE;
                    LoadAt.Target childTarget = new LoadAt.Target(targetType, content.getName());

                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) contentElement).getSearchKeyword(), childTarget);
                }
                else
                {
                    // A collection that skips its browse page is loaded by its own element id.
                    // Otherwise the target is the parent collection's element id.
                    if (shouldSkipLevel(content))
                    {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _card.getCollectionElement().getId(), null, null, _collectionContext, null);

                        // The update check runs on the executor, off the UI thread, and only for
                        // content that is not a shell.
                        _executor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!content.isShell())
                                {
                                    _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                                }
                            }
                        });
                    }
                    else
                    {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _collectionContext, null);
                    }
                }

                // Clicks are tracked as collection or article events depending on what was opened,
                // always together with the parent element.
                if (content instanceof Collection)
                {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
                else
                {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
            }

            // Navigate to the view
            _collectionContext.getActivity().navigateTo(loadAt, this);
        }
        else
        {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Current activity was null when trying to open a new activity.");
        }
        // Reached whether or not navigation happened, so the card is clickable again after the tap
        // disabled it.
        setClickable(true);
    }

    /**
     * Fades the covering view in from 10% to full opacity over 200 ms; on versions before
     * Lollipop, neither this nor the hide method does anything.
     */
    public void showTransitionView()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            _transitionView.setVisibility(VISIBLE);
            Animation animation = new AlphaAnimation(0.1f, 1f);
            animation.setDuration(200);
            _transitionView.startAnimation(animation);
        }
    }

    public void hideTransitionView()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The alpha animation only changes how the view is drawn, so the listener below sets
            // it to `INVISIBLE` when the fade ends to keep it hidden.
            Animation animation = new AlphaAnimation(1f, 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // `INVISIBLE` rather than `GONE`, so the view keeps its layout for the next
                    // transition.
                    _transitionView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            _transitionView.startAnimation(animation);
        }
    }

    public View getTransitionView()
    {
        return _transitionView;
    }

    /**
     * Called from every initialized measure pass. The `compareAndSet` is checked last, so the flag
     * is claimed only when a default thumbnail href exists.
     */
    private void loadImage()
    {
        // When this branch is not taken, the card is reported as done at once with prefetching
        // requested, so the listener is not left waiting.
        final ContentElement content = _card.getContentElement();
        if (content.getDynamicThumbnailHref() != null
                && content.getDynamicThumbnailHref().getDefaultHref() != null
                && _thumbnailImageLoaded.compareAndSet(false, true))
        {
            // Issue a task to compose the Url String of the Image
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // `createDeliveryUrl` declares `IOException`, so both URLs are built on
                        // the executor. The size-specific href depends on the template image size
                        // and the device's image size percent.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height, downSampledUrl);
                        String defaultUrl = _settingsService.createDeliveryUrl(content.getSelfHref(),
                                content.getDynamicThumbnailHref().getDefaultHref());
                        final String originalUrlForUi;
                        // `originalUrlForUi` is null when the size-specific URL is the same as the
                        // default one; otherwise it carries the default URL into `DpsGlideUrl`
                        // alongside the size-specific URL.
                        if (defaultUrl.equals(downSampledUrl))
                        {
                            originalUrlForUi = null;
                        }
                        else
                        {
                            originalUrlForUi = defaultUrl;
                        }

                        // The timing stamp opened here is closed in
                        // `_glideListener.onResourceReady` under the same `THUMBNAIL_REQUEST` key.
                        if (MainApplication.isPerformance())
                        {
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + downSampledUrl);
                        }

                        // Glide requests and `_thumbnail` must be touched on the UI thread, so the
                        // load is handed back there.
                        _threadUtils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Glide rejects loads for a destroyed activity, so nothing is
                                // started once the activity has been destroyed.
                                if (!((Activity) _context).isDestroyed()) {
                                    // Registered before the load starts; `onThumbnailDone`
                                    // unregisters it on success, failure or detach.
                                    _downloadManager.registerPendingGlideView(CardView.this);
                                    // `centerCrop` fills the template-sized image view,
                                    // `crossFade` animates the swap from the cleared image, and
                                    // `DiskCacheStrategy.SOURCE` caches the downloaded source
                                    // data.
                                    Glide.with(_context)
                                            .load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, originalUrlForUi))
                                            .listener(_glideListener)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_thumbnail);
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                    }
                }
            });
        }
        else
        {
            onThumbnailDone(true);
        }
    }

    /**
     * Both callbacks return false so Glide still applies its own handling, setting the image or
     * the error drawable. Both report the thumbnail done with prefetching requested.
     */
    private final RequestListener _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>()
    {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource)
        {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
        {
            if (MainApplication.isPerformance())
            {
                ContentElement<?> content = _card.getContentElement();
                try
                {
                    // The size-specific URL is rebuilt only so the closing timing message matches
                    // the one logged when the request started.
                    String url = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));
                    if (MainApplication.isPerformance())
                    {
                        PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + url);
                    }
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                }
            }

            onThumbnailDone(true);
            return false;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A view leaving the window counts as done, but its card's prefetch is cancelled instead
        // of requested.
        onThumbnailDone(false);
    }

    /**
     * May run several times per card, from loads, failures, repeated measure passes or detach.
     */
    private void onThumbnailDone(boolean prefetchCard)
    {
        // Unregistering runs on every call, even when the view was never registered.
        _downloadManager.unregisterPendingGlideView(this);
        // `getAndSet` makes only the first call notify the listener, even if calls race from
        // different threads.
        if (!_isThumbnailDone.getAndSet(true) && _cardViewListener != null)
        {
            _cardViewListener.onThumbnailDone();
        }
        // Prefetch is requested or cancelled on every call, depending on `prefetchCard`.
        if (prefetchCard)
        {
            _prefetchManager.requestPrefetch(_card);
        }
        else
        {
            _prefetchManager.cancelPrefetch(_card);
        }
    }

    /**
     * Notified once by `onThumbnailDone`; a listener set after that first call is not notified.
     */
    public void setCardViewListener(CardViewListener cardViewListener)
    {
        _cardViewListener = cardViewListener;
    }

    /**
     * Becomes true on the first `onThumbnailDone` call and stays true after that.
     */
    public boolean isThumbnailDone()
    {
        return _isThumbnailDone.get();
    }

    /**
     * Callback for code that waits until a card's thumbnail has finished, failed or been
     * abandoned.
     */
    public interface CardViewListener
    {
        void onThumbnailDone();
    }
}
