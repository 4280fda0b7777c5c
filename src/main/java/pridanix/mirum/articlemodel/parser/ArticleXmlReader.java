/*
 * Turns an article XML stream, and optionally a separate overlays XML stream, into an
 * ArticleDescriptor with page tiles and overlay objects. readArticleXml wraps read, which walks
 * the root element, collects page assets and overlay elements, then lays the pages out as tiles
 * and links each top-level overlay to the tiles it overlaps. Each overlay element is read
 * recursively: its attributes fill a model object, its child elements are gathered into an
 * Elements holder, and containers and slideshows are then rebuilt as multi-state overlays or
 * scrollable frames before event and match bindings are attached. Actions nest through
 * readActions, and static helpers parse attributes with fallback defaults and resolve sources
 * against the article root.
 */
package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.articlemodel.BaseOverlayAction;
import pridanix.mirum.articlemodel.BindableOverlay;
import pridanix.mirum.articlemodel.ButtonOverlay;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.HtmlAsset;
import pridanix.mirum.articlemodel.HyperlinkOverlay;
import pridanix.mirum.articlemodel.ImageOverlay;
import pridanix.mirum.articlemodel.ImagePanOverlay;
import pridanix.mirum.articlemodel.ImageSequenceOverlay;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.OpenLinkAction;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.articlemodel.OverlayActionGroup;
import pridanix.mirum.articlemodel.OverlayEvent;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.RasterAsset;
import pridanix.mirum.articlemodel.ScrollableFrameOverlay;
import pridanix.mirum.articlemodel.SleepOverlayAction;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.articlemodel.WebviewOverlay;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.enums.Orientation;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.utils.BaseXmlParser;
import pridanix.mirum.utils.PdfUtils;
import pridanix.mirum.utils.Version;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the article XML (the manifest's index: article properties and its pages) and the overlays
 * XML into an {@link ArticleDescriptor}. Element and attribute names are listed in the readme's
 * section on the stand-in server. Sources are paths relative to the article root.
 */
@Singleton
public class ArticleXmlReader extends BaseXmlParser {

    /** Tag of button images inside a slideshow; all other slideshow assets become states. */
    private static final String BUTTON_TAG = "button";

    /** The child elements of one overlay element, collected before the overlay is built. */
    private static final class Elements {
        /**
         * Raw asset descriptions; fill turns them into Asset objects only once the overlay type is
         * known, because the tag attribute selects a different slot for each type.
         */
        final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        /**
         * Each event keeps its source id and action; readOverlay binds it only after the final
         * overlay object exists.
         */
        final List<OverlayEvent> events = new ArrayList<OverlayEvent>();
        /**
         * Match elements in document order; readOverlay adds them to the overlay built for this
         * element.
         */
        final List<MatchOverlayBinding> matches = new ArrayList<MatchOverlayBinding>();
        /**
         * Overlays nested in this element, each already converted by its own readOverlay call, so
         * a nested slideshow appears here as a multi-state overlay followed by its buttons.
         */
        final List<Overlay> children = new ArrayList<Overlay>();
        /**
         * Insertion-ordered so the first state declared becomes the fallback default in
         * fromContainer; each set holds child ids in document order without duplicates.
         */
        final LinkedHashMap<String, Set<String>> states = new LinkedHashMap<String, Set<String>>();
        /**
         * Filled from button elements; fill hands them to a slideshow's layout, and every other
         * overlay type ignores them.
         */
        final List<SlideshowOverlay.Button> buttons = new ArrayList<SlideshowOverlay.Button>();
        /**
         * Null unless a display element with width and height is present; the slideshow then falls
         * back to the overlay's own bounds.
         */
        Rect displayBounds;
    }

    @Inject
    public ArticleXmlReader() {

    }

    /**
     * Reads an article. Both streams are closed in every case.
     *
     * @param article the article being read (for logging)
     * @param inArticleXml the article XML
     * @param inOverlaysXml the overlays XML, or null when the article has none
     * @param root the article root that asset sources are relative to
     * @param propertiesOnly read only the article's own properties, without pages and overlays
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml, File root,
            boolean propertiesOnly) throws ArticleReaderException {
        // Any failure, including IllegalArgumentException from an unknown event, action or group
        // type name, is logged and rethrown as ArticleReaderException, so callers deal with one
        // checked type.
        try {
            return read(inArticleXml, "article", inOverlaysXml, root, propertiesOnly);
        } catch (final Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article xml of %s", article.getId());
            throw new ArticleReaderException(e);
        } finally {
            // Runs after success and failure alike; close accepts the null overlays stream of an
            // article without one.
            close(inArticleXml);
            close(inOverlaysXml);
        }
    }

    /**
     * Reads an article whose root element is {@code rootTag}. Its overlays may sit inside it in an
     * overlays element, in a separate overlays XML, or both. The streams are left open.
     */
    ArticleDescriptor read(InputStream in, String rootTag, InputStream inOverlaysXml, File root, boolean propertiesOnly)
            throws XmlPullParserException, IOException {
        final ArticleDescriptor descriptor = new ArticleDescriptor();
        final List<ContentStackAsset> pages = new ArrayList<ContentStackAsset>();
        // One list receives overlays from both sources: inline ones first, then those of the
        // separate file.
        final List<Overlay> overlays = new ArrayList<Overlay>();

        final XmlPullParser parser = createParser(in);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootTag);

        // All root attributes are read here, because XmlPullParser exposes attributes only while
        // it sits on the start tag; after the first next() they are gone.
        final String version = parser.getAttributeValue(null, "version");
        if (version != null) {
            descriptor.formatVersion = Version.fromString(version);
        }
        // Null unless both width and height parse as integers; the first page's size is then used
        // further down.
        final Dimension size = readSize(parser, "width", "height");
        final String layout = parser.getAttributeValue(null, "layout");
        // A missing layout attribute means pages stacked from top to bottom.
        descriptor.layoutPolicy = layout != null ? LayoutType.fromString(layout) : LayoutType.VERTICAL;
        descriptor.isSmoothscrolling = readBoolean(parser, "smoothScrolling", false);
        descriptor.isFitToScreen = readBoolean(parser, "fitToScreen", false);
        // Kept as a string and applied only after the dimensions are settled, since without it the
        // orientation is derived from them.
        final String orientation = parser.getAttributeValue(null, "orientation");

        // Each branch has to leave the parser at the end of the element it handled; otherwise the
        // loop would take that element's end tag for the end of the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tagName = parser.getName();
            if ("text".equals(tagName)) {
                // nextText returns the element's text and leaves the parser on its end tag, as the
                // loop requires.
                descriptor.articleText = parser.nextText();
            } else if ("asset".equals(tagName) && !propertiesOnly) {
                // With propertiesOnly set, asset and overlays elements fall through to skipTag, so
                // the article's properties are read without building pages or overlays.
                pages.add(readContentStackAsset(parser, root));
            } else if ("overlays".equals(tagName) && !propertiesOnly) {
                readOverlays(parser, root, overlays);
            } else {
                skipTag(parser);
            }
        }

        // The separate file must have overlays as its root element; require throws otherwise, and
        // the whole read fails.
        if (inOverlaysXml != null && !propertiesOnly) {
            final XmlPullParser overlaysParser = createParser(inOverlaysXml);
            overlaysParser.nextTag();
            overlaysParser.require(XmlPullParser.START_TAG, null, "overlays");
            readOverlays(overlaysParser, root, overlays);
        }

        // Without a declared size the article takes the size of its first page.
        if (size != null) {
            descriptor.dimensions = size;
        } else if (!pages.isEmpty() && pages.get(0).content != null) {
            // Only the first page is checked: if it has no content rendition, no size is taken
            // even when later pages have one. With propertiesOnly no pages exist, so only a
            // declared size sets dimensions.
            descriptor.dimensions = pages.get(0).content.asset.size;
        }

        if (orientation != null) {
            // Matching ignores case; any value other than LANDSCAPE's string form, a misspelling
            // included, gives PORTRAIT.
            descriptor.orientation = Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        } else if (descriptor.dimensions != null) {
            // Example: 1024 by 768 gives LANDSCAPE, while a square 768 by 768 gives PORTRAIT
            // because the test is strictly greater. With neither attribute nor dimensions the
            // orientation is left unset.
            descriptor.orientation = descriptor.dimensions.width > descriptor.dimensions.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        }

        if (!propertiesOnly) {
            descriptor.assets = pages;
            // Tiles are built before placeOverlays, which needs their bounds; the page count is
            // the tile count, one per asset element.
            descriptor.tiles = createTiles(pages, descriptor.layoutPolicy);
            descriptor.pages = descriptor.tiles.size();
            descriptor.overlays = overlays;
            placeOverlays(descriptor.tiles, overlays);
        }
        return descriptor;
    }

    //
    // Pages
    //

    private ContentStackAsset readContentStackAsset(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        // Only content, thumbnail and scrubber are used; each is read from its attributes and
        // every child element, known or not, is then skipped, so an asset element without a
        // content child leaves content null.
        final ContentStackAsset entry = new ContentStackAsset();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tagName = parser.getName();
            if ("content".equals(tagName)) {
                entry.content = readRendition(parser, root);
            } else if ("thumbnail".equals(tagName)) {
                entry.thumbnail = readRendition(parser, root);
            } else if ("scrubber".equals(tagName)) {
                entry.scrubber = readRendition(parser, root);
            }
            skipTag(parser);
        }
        return entry;
    }

    private AssetRendition readRendition(XmlPullParser parser, File root) {
        final String type = parser.getAttributeValue(null, "type");
        // A missing type means RASTER; a missing size becomes 0 by 0 rather than null, so
        // createAsset always receives a size.
        final AssetType assetType = type != null ? AssetType.fromString(type) : AssetType.RASTER;
        final Dimension size = readSize(parser, "width", "height");
        return new AssetRendition(assetType, createAsset(assetType, parser.getAttributeValue(null, "source"),
                size != null ? size : new Dimension(0, 0), root));
    }

    /** Lays the pages out one after the other, side by side or from top to bottom. */
    private static List<Tile> createTiles(List<ContentStackAsset> pages, LayoutType layout) {
        final List<Tile> tiles = new ArrayList<Tile>();
        // Running position along the layout axis; each page starts where the previous one ended.
        int offset = 0;
        for (ContentStackAsset page : pages) {
            final Asset content = page.content != null ? page.content.asset : null;
            final Dimension size = content != null ? content.size : new Dimension(0, 0);
            // Example, vertical layout with pages of 768 by 1024 and 768 by 500: the first gets
            // 0,0 to 768,1024 and offset becomes 1024; the second gets 0,1024 to 768,1524. A page
            // without content is 0 by 0 and does not move the offset.
            final Rect bounds = layout == LayoutType.HORIZONTAL ? new Rect(offset, 0, offset + size.width, size.height)
                    : new Rect(0, offset, size.width, offset + size.height);
            offset += layout == LayoutType.HORIZONTAL ? size.width : size.height;
            // The index is the list size before adding, so tiles are numbered from 0 in page
            // order; thumbnail and scrubber assets may be null.
            tiles.add(new Tile(tiles.size(), content, size, bounds,
                    page.thumbnail != null ? page.thumbnail.asset : null, page.scrubber != null ? page.scrubber.asset : null));
        }
        return tiles;
    }

    /** Links each top-level overlay with the tiles its bounds overlap. */
    private static void placeOverlays(List<Tile> tiles, List<Overlay> overlays) {
        for (Overlay overlay : overlays) {
            // Overlays without bounds are linked to no tile.
            if (overlay.bounds == null) {
                continue;
            }
            for (Tile tile : tiles) {
                // Rect.intersects requires a positive overlap, so shared edges do not count: with
                // tiles spanning y 0 to 1024 and 1024 to 2048, an overlay from 1024 to 1100 lands
                // only on the second, one from 1000 to 1100 on both.
                if (Rect.intersects(tile.bounds, overlay.bounds)) {
                    tile.overlays.add(overlay);
                    // Recorded on both sides, so a tile lists its overlays and an overlay lists
                    // its tiles.
                    overlay.tiles.add(tile);
                }
            }
        }
    }

    //
    // Overlays
    //

    /** Reads the overlay elements up to the END_TAG of the element the parser is on. */
    private void readOverlays(XmlPullParser parser, File root, List<Overlay> out) throws XmlPullParserException, IOException {
        // Runs until the end tag of the overlays element; each readOverlay and skipTag call must
        // consume its whole element for that to hold.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("overlay".equals(parser.getName())) {
                readOverlay(parser, root, out);
            } else {
                // Any element other than overlay is skipped together with its content.
                skipTag(parser);
            }
        }
    }

    /**
     * Reads one overlay element and adds the resulting overlays to {@code out}: one overlay, or a
     * multi-state overlay plus its buttons for a slideshow. Unsupported types are skipped.
     */
    private void readOverlay(XmlPullParser parser, File root, List<Overlay> out) throws XmlPullParserException, IOException {
        final String id = parser.getAttributeValue(null, "id");
        final OverlayType type;
        try {
            // An unknown type name is logged and its element skipped, children included, instead
            // of failing the article.
            type = OverlayType.fromString(parser.getAttributeValue(null, "type"));
        } catch (final IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unknown type %s", id, parser.getAttributeValue(null, "type"));
            skipTag(parser);
            return;
        }

        // Each case copies attributes into a fresh model object, passing the field's initial value
        // as default, so an absent attribute keeps the model's default.
        final Overlay overlay;
        switch (type) {
            case AUDIO: {
                final AudioOverlay audio = new AudioOverlay(id);
                audio.source = parser.getAttributeValue(null, "source");
                // Both forms are kept: source as written and uri resolved against the article
                // root, so an absolute URL stays as it is and a relative path becomes a file URI.
                audio.uri = resolve(root, audio.source);
                audio.autoStart = readBoolean(parser, "autoStart", audio.autoStart);
                audio.autoStartDelay = readInt(parser, "autoStartDelay", audio.autoStartDelay);
                audio.playInBackground = readBoolean(parser, "background", audio.playInBackground);
                overlay = audio;
                break;
            }
            case BUTTON:
                overlay = new ButtonOverlay(id);
                break;
            case CONTAINER: {
                final ContainerOverlay container = new ContainerOverlay(id);
                final String layout = parser.getAttributeValue(null, "layout");
                if (layout != null) {
                    // Parsed only when present; otherwise the container keeps its initial layout
                    // policy.
                    container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(layout);
                }
                container.showScrollIndicators = readBoolean(parser, "scrollIndicators", container.showScrollIndicators);
                container.hiddenUntilTriggered = readBoolean(parser, "hiddenUntilTriggered", container.hiddenUntilTriggered);
                container.circularViewEnabled = readBoolean(parser, "circular", container.circularViewEnabled);
                container.stateTransitionDuration = readInt(parser, "transitionDuration", container.stateTransitionDuration);
                // Null when absent; fromContainer then picks the first declared state.
                container.defaultState = parser.getAttributeValue(null, "defaultState");
                overlay = container;
                break;
            }
            case HYPERLINK: {
                final HyperlinkOverlay link = new HyperlinkOverlay(id);
                final String url = parser.getAttributeValue(null, "url");
                // Relative links stay relative; the open-link task resolves them when tapped.
                link.uri = url != null ? Uri.parse(url) : null;
                link.requestNavigationConfirmation = readBoolean(parser, "confirm", link.requestNavigationConfirmation);
                link.openInApplication = readBoolean(parser, "openInApp", link.openInApplication);
                overlay = link;
                break;
            }
            case IMAGE:
                overlay = new ImageOverlay(id);
                break;
            case IMAGE_PAN: {
                final ImagePanOverlay pan = new ImagePanOverlay(id);
                // Null unless viewportWidth and viewportHeight are both given.
                pan.initialViewport = readRect(parser, "viewportX", "viewportY", "viewportWidth", "viewportHeight");
                // Each coordinate falls back on its own, so giving only anchorX keeps the initial
                // y.
                pan.anchorPoint = new PointF(readFloat(parser, "anchorX", pan.anchorPoint.x), readFloat(parser, "anchorY", pan.anchorPoint.y));
                overlay = pan;
                break;
            }
            case IMAGE_SEQUENCE: {
                final ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                sequence.autoStart = readBoolean(parser, "autoStart", sequence.autoStart);
                sequence.autoStartDelay = readInt(parser, "autoStartDelay", sequence.autoStartDelay);
                sequence.framesPerSecond = readInt(parser, "fps", sequence.framesPerSecond);
                sequence.loopCount = readInt(parser, "loopCount", sequence.loopCount);
                sequence.swipeEnabled = readBoolean(parser, "swipeEnabled", sequence.swipeEnabled);
                overlay = sequence;
                break;
            }
            case SCROLLABLE_FRAME: {
                final ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
                // Null when absent; fill then computes it from the children's extent.
                frame.contentSize = readSize(parser, "contentWidth", "contentHeight");
                frame.pagingEnabled = readBoolean(parser, "paging", frame.pagingEnabled);
                frame.showScrollIndicators = readBoolean(parser, "scrollIndicators", frame.showScrollIndicators);
                overlay = frame;
                break;
            }
            case SLIDESHOW: {
                final SlideshowOverlay slideshow = new SlideshowOverlay(id);
                slideshow.crossFadeImages = readBoolean(parser, "crossFade", slideshow.crossFadeImages);
                // Slideshow delays and durations are read as float seconds; fromSlideshow converts
                // them to whole milliseconds.
                slideshow.crossFadeImageDelay = readFloat(parser, "crossFadeDelay", slideshow.crossFadeImageDelay);
                slideshow.defaultSelected = readBoolean(parser, "defaultSelected", slideshow.defaultSelected);
                slideshow.autoStart = readBoolean(parser, "autoStart", slideshow.autoStart);
                slideshow.autoStartDelay = readFloat(parser, "autoStartDelay", slideshow.autoStartDelay);
                slideshow.loopCount = readInt(parser, "loopCount", slideshow.loopCount);
                slideshow.reverseImageOrder = readBoolean(parser, "reverseOrder", slideshow.reverseImageOrder);
                slideshow.tapEnabled = readBoolean(parser, "tapEnabled", slideshow.tapEnabled);
                slideshow.swipeEnabled = readBoolean(parser, "swipeEnabled", slideshow.swipeEnabled);
                slideshow.swipeStop = readBoolean(parser, "swipeStop", slideshow.swipeStop);
                slideshow.autoTransitionDuration = readFloat(parser, "transitionDuration", slideshow.autoTransitionDuration);
                slideshow.autoPlayStopAtLast = readBoolean(parser, "stopAtLast", slideshow.autoPlayStopAtLast);
                overlay = slideshow;
                break;
            }
            case VIDEO: {
                final VideoOverlay video = new VideoOverlay(id);
                video.source = parser.getAttributeValue(null, "source");
                video.uri = resolve(root, video.source);
                video.autoStart = readBoolean(parser, "autoStart", video.autoStart);
                video.autoStartDelay = readInt(parser, "autoStartDelay", video.autoStartDelay);
                video.showControls = readBoolean(parser, "controls", video.showControls);
                video.playFullscreen = readBoolean(parser, "fullscreen", video.playFullscreen);
                overlay = video;
                break;
            }
            case WEBVIEW: {
                final WebviewOverlay web = new WebviewOverlay(id);
                // Unlike the hyperlink case, this URL is resolved, so a relative path points to a
                // file under the article root.
                web.uri = resolve(root, parser.getAttributeValue(null, "url"));
                web.scaleContentToFit = readBoolean(parser, "scaleToFit", web.scaleContentToFit);
                web.useTransparentBackground = readBoolean(parser, "transparent", web.useTransparentBackground);
                web.userInteractionEnabled = readBoolean(parser, "interactive", web.userInteractionEnabled);
                web.autoStart = readBoolean(parser, "autoStart", web.autoStart);
                web.autoStartDelay = readInt(parser, "autoStartDelay", web.autoStartDelay);
                overlay = web;
                break;
            }
            default:
                // Reached for overlay types the switch has no case for; the element is skipped
                // just like an unknown type.
                DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unsupported type %s", id, type);
                skipTag(parser);
                return;
        }

        // Null unless width and height are given, with x and y defaulting to 0.
        overlay.bounds = readRect(parser);
        overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "description");

        // Bounds are passed so assets without their own size take the overlay's size; nested
        // overlay elements are read recursively in this call too.
        final Elements elements = readElements(parser, root, overlay.bounds);
        // Must run before the conversion below, which reads the states, children, assets and
        // layout that fill stores on the overlay.
        fill(overlay, elements, root);

        // Filled only by fromSlideshow; stays empty for every other type.
        final List<Overlay> buttons = new ArrayList<Overlay>();
        // Containers and slideshows are replaced by new objects here, so everything that must
        // reach the final overlay is attached after this point.
        final Overlay result = overlay instanceof ContainerOverlay ? fromContainer((ContainerOverlay) overlay)
                : overlay instanceof SlideshowOverlay ? fromSlideshow((SlideshowOverlay) overlay, buttons)
                : overlay;

        for (OverlayEvent event : elements.events) {
            // A null source binds to the converted overlay itself; otherwise the id is searched
            // among this element's children and their descendants only, not across the article. An
            // id found nowhere gives null and the event is dropped with a warning.
            final Overlay source = event.sourceId == null ? result : findOverlay(elements.children, event.sourceId);
            if (source instanceof BindableOverlay) {
                final OnEventOverlayBinding binding = new OnEventOverlayBinding(event.type);
                binding.action = event.action;
                ((BindableOverlay) source).bindings.add(binding);
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Dropping %s event of overlay %s: source %s takes no bindings", event.type, id, event.sourceId);
            }
        }
        // Match bindings go to the overlay built here, whatever overlay they name; a result that
        // takes no bindings drops them silently.
        if (result instanceof BindableOverlay) {
            ((BindableOverlay) result).matchBindings.addAll(elements.matches);
        }

        // Slideshow buttons come after the slideshow, so they are drawn above it.
        out.add(result);
        out.addAll(buttons);
    }

    /** Reads the children of an overlay element up to its END_TAG. */
    private Elements readElements(XmlPullParser parser, File root, Rect bounds) throws XmlPullParserException, IOException {
        final Elements elements = new Elements();
        // Stops at the overlay element's own end tag; every branch consumes the element it started
        // on.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tagName = parser.getName();
            if ("overlay".equals(tagName)) {
                // Nested overlays take the full readOverlay path, so a child slideshow adds its
                // multi-state overlay and its buttons to children.
                readOverlay(parser, root, elements.children);
            } else if ("asset".equals(tagName)) {
                // Only the attributes are read; the element's content is then skipped.
                elements.assets.add(readOverlayAsset(parser, bounds));
                skipTag(parser);
            } else if ("event".equals(tagName)) {
                // Unlike an unknown overlay type, an unknown or missing event type throws and
                // fails the whole article.
                final OnEventOverlayBinding.Type type = OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "type"));
                final String sourceId = parser.getAttributeValue(null, "source");
                // Several actions of one event run in parallel.
                final List<BaseOverlayAction> actions = readActions(parser);
                final OverlayActionGroup parallel = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
                parallel.actions.addAll(actions);
                // A single action is stored as it is; zero or several go into the PARALLEL group,
                // so an event without actions gets an empty group.
                elements.events.add(new OverlayEvent(type, sourceId, actions.size() == 1 ? actions.get(0) : parallel));
            } else if ("match".equals(tagName)) {
                elements.matches.add(new MatchOverlayBinding(parser.getAttributeValue(null, "overlay"),
                        parser.getAttributeValue(null, "property"), parser.getAttributeValue(null, "value")));
                skipTag(parser);
            } else if ("state".equals(tagName)) {
                final String name = parser.getAttributeValue(null, "name");
                final Set<String> childIds = new LinkedHashSet<String>();
                // Reads up to the state's own end tag; only child elements contribute ids and
                // anything else is skipped. A state name used twice keeps the later set at the
                // first one's position.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if ("child".equals(parser.getName())) {
                            childIds.add(parser.getAttributeValue(null, "id"));
                        }
                        skipTag(parser);
                    }
                }
                elements.states.put(name, childIds);
            } else if ("display".equals(tagName)) {
                // A later display element replaces an earlier one.
                elements.displayBounds = readRect(parser);
                skipTag(parser);
            } else if ("button".equals(tagName)) {
                final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                button.defaultId = parser.getAttributeValue(null, "default");
                button.selectedId = parser.getAttributeValue(null, "selected");
                button.targetId = parser.getAttributeValue(null, "target");
                button.bounds = readRect(parser);
                // Stop is off when the attribute is absent.
                button.stopEnabled = readBoolean(parser, "stop", false);
                elements.buttons.add(button);
                skipTag(parser);
            } else {
                skipTag(parser);
            }
        }
        return elements;
    }

    /** An overlay asset without a size takes the size of the overlay. */
    private static OverlayAsset readOverlayAsset(XmlPullParser parser, Rect bounds) {
        final OverlayAsset asset = new OverlayAsset();
        asset.id = parser.getAttributeValue(null, "id");
        final String type = parser.getAttributeValue(null, "type");
        if (type != null) {
            // Left untouched when absent, so the asset keeps OverlayAsset's initial type.
            asset.type = AssetType.fromString(type);
        }
        asset.source = parser.getAttributeValue(null, "source");
        final Dimension size = readSize(parser, "width", "height");
        // Example: an asset without width and height inside an overlay of 300 by 200 gets 300 by
        // 200; with no overlay bounds either it is 0 by 0.
        asset.size = size != null ? size
                : bounds != null ? new Dimension(bounds.width(), bounds.height()) : new Dimension(0, 0);
        asset.tag = parser.getAttributeValue(null, "tag");
        return asset;
    }

    /** Hands the assets and children of an overlay element to the overlay built for it. */
    private static void fill(Overlay overlay, Elements elements, File root) {
        // Every asset is built, but only the types checked below keep it; overlays of any other
        // type drop their assets.
        for (OverlayAsset overlayAsset : elements.assets) {
            final Asset asset = createAsset(overlayAsset.type, overlayAsset.source, overlayAsset.size, root);
            final String tag = overlayAsset.tag;
            // Only the tag pause goes to pauseAssets; any other tag, or none, adds a play asset.
            if (overlay instanceof AudioOverlay) {
                ("pause".equals(tag) ? ((AudioOverlay) overlay).pauseAssets : ((AudioOverlay) overlay).playAssets).add(asset);
            } else if (overlay instanceof ButtonOverlay) {
                final ButtonOverlay button = (ButtonOverlay) overlay;
                // A later asset with the same tag replaces the earlier one; an untagged or unknown
                // tag fills the normal slot.
                if ("down".equals(tag)) {
                    button.downAsset = asset;
                } else if ("selected".equals(tag)) {
                    button.selectedAsset = asset;
                } else {
                    button.normalAsset = asset;
                }
            } else if (overlay instanceof HyperlinkOverlay) {
                final HyperlinkOverlay link = (HyperlinkOverlay) overlay;
                if ("down".equals(tag)) {
                    // Only the source and uri of the asset are kept, not its type or size.
                    link.downStateAssetSource = asset.source;
                    link.downStateAssetUri = asset.uri;
                } else {
                    link.upStateAssetSource = asset.source;
                    link.upStateAssetUri = asset.uri;
                }
            } else if (overlay instanceof ImageOverlay) {
                if ("thumbnail".equals(tag)) {
                    ((ImageOverlay) overlay).thumbnail = asset;
                } else {
                    ((ImageOverlay) overlay).asset = asset;
                }
            } else if (overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).asset = asset;
            } else if (overlay instanceof ImageSequenceOverlay) {
                ((ImageSequenceOverlay) overlay).assets.add(asset);
            } else if (overlay instanceof SlideshowOverlay) {
                final SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
                // Created on the first asset; keyed by asset id, so a repeated id replaces the
                // asset but keeps its first position, which matters for state order.
                if (slideshow.assets == null) {
                    slideshow.assets = new LinkedHashMap<String, Asset>();
                }
                slideshow.assets.put(overlayAsset.id, asset);
            }
        }

        // Children and states are stored on the container for fromContainer to read.
        if (overlay instanceof ContainerOverlay) {
            final ContainerOverlay container = (ContainerOverlay) overlay;
            container.children.addAll(elements.children);
            container.overlayStates.putAll(elements.states);
            container.overlayEvents.addAll(elements.events);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            final ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
            frame.children.addAll(elements.children);
            // Only when no contentWidth and contentHeight pair was given; the children then define
            // the scrollable area.
            if (frame.contentSize == null) {
                frame.contentSize = extent(frame.children);
            }
        } else if (overlay instanceof SlideshowOverlay) {
            final SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
            slideshow.layout = new SlideshowOverlay.Layout();
            slideshow.layout.displayBounds = elements.displayBounds != null ? elements.displayBounds : overlay.bounds;
            slideshow.layout.buttons = elements.buttons;
        }
    }

    /**
     * A container with states becomes a multi-state overlay whose states show the children named
     * in them; one without states becomes a scrollable frame.
     */
    private static Overlay fromContainer(ContainerOverlay container) {
        final BindableOverlay result;
        // Whether any state element was declared decides the result type, not the layout
        // attribute.
        if (!container.overlayStates.isEmpty()) {
            final MultiStateOverlay multiState = new MultiStateOverlay(container.id);
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                final MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey());
                // Children keep document order within each state; a child may belong to several
                // states or to none, and ids naming no child are ignored.
                for (Overlay child : container.children) {
                    if (entry.getValue().contains(child.id)) {
                        state.children.add(child);
                    }
                }
                multiState.states.put(state.name, state);
            }
            // The first declared state is the fallback; this branch runs only with states present,
            // so next() always finds one.
            multiState.defaultState = container.defaultState != null ? container.defaultState
                    : container.overlayStates.keySet().iterator().next();
            multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
            multiState.circularViewEnabled = container.circularViewEnabled;
            multiState.stateTransitionDuration = container.stateTransitionDuration;
            result = multiState;
        } else {
            final ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            frame.children.addAll(container.children);
            frame.contentSize = extent(container.children);
            // Only SNAP turns paging on; any other policy scrolls freely.
            frame.pagingEnabled = container.layoutPolicy == ContainerOverlay.LayoutPolicy.SNAP;
            frame.showScrollIndicators = container.showScrollIndicators;
            result = frame;
        }
        // Bounds, description and bindings are copied so the new object takes the container's
        // place.
        result.bounds = container.bounds;
        result.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        result.bindings.addAll(container.bindings);
        result.matchBindings.addAll(container.matchBindings);
        return result;
    }

    /**
     * A slideshow becomes a multi-state overlay with one image per state (durations turn from
     * seconds into milliseconds). Its buttons become button overlays, added to {@code buttons}, that
     * go to their target state when tapped and show their selected asset while it is current.
     */
    private static Overlay fromSlideshow(SlideshowOverlay slideshow, List<Overlay> buttons) {
        final MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        // The multi-state overlay occupies the display area, not the slideshow's own bounds; the
        // buttons keep their own bounds.
        multiState.bounds = slideshow.layout.displayBounds;
        multiState.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        multiState.crossFade = slideshow.crossFadeImages;
        // Example: a crossFadeDelay of 0.25 seconds gives a 250 ms transition; without cross-fade
        // it is 0 whatever the delay.
        multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        multiState.autoStart = slideshow.autoStart;
        // Math.round on a float yields an int: 1.5 seconds becomes 1500 ms.
        multiState.autoStartDelay = Math.round(slideshow.autoStartDelay * 1000);
        multiState.autoTransitionDuration = Math.round(slideshow.autoTransitionDuration * 1000);
        multiState.loopCount = slideshow.loopCount;
        multiState.autoPlayStopAtLast = slideshow.autoPlayStopAtLast;
        multiState.tapEnabled = slideshow.tapEnabled;
        multiState.swipeEnabled = slideshow.swipeEnabled;
        multiState.swipeStop = slideshow.swipeStop;

        // A slideshow without asset elements has null assets after fill, so an empty map is used
        // and no states are built.
        final Map<String, Asset> assets = slideshow.assets != null ? slideshow.assets : Collections.<String, Asset>emptyMap();
        // Any asset a button uses, as default or selected image, is kept out of the states.
        final Set<String> buttonAssetIds = new LinkedHashSet<String>();
        for (SlideshowOverlay.Button button : slideshow.layout.buttons) {
            buttonAssetIds.add(button.defaultId);
            buttonAssetIds.add(button.selectedId);
        }
        final List<String> stateIds = new ArrayList<String>();
        for (String assetId : assets.keySet()) {
            // Example: assets a, b, c, on and off with one button whose default is off and
            // selected is on give states a, b and c in that order.
            if (!buttonAssetIds.contains(assetId)) {
                stateIds.add(assetId);
            }
        }
        if (slideshow.reverseImageOrder) {
            // Only the state order is reversed, after button assets are removed: a, b, c becomes
            // c, b, a.
            Collections.reverse(stateIds);
        }
        final Rect display = multiState.bounds;
        for (String assetId : stateIds) {
            // Each state holds one image whose id is the slideshow id, a slash and the asset id,
            // so gallery and a give gallery/a.
            final ImageOverlay image = new ImageOverlay(slideshow.id + "/" + assetId);
            // Images sit at 0,0 relative to the display area and fill it; without display bounds
            // they are 0 by 0.
            image.bounds = new Rect(0, 0, display != null ? display.width() : 0, display != null ? display.height() : 0);
            image.asset = assets.get(assetId);
            final MultiStateOverlay.State state = new MultiStateOverlay.State(assetId);
            state.children.add(image);
            multiState.states.put(assetId, state);
        }
        // Without defaultSelected, or without any state, the default state stays null.
        multiState.defaultState = slideshow.defaultSelected && !stateIds.isEmpty() ? stateIds.get(0) : null;

        int index = 0;
        for (SlideshowOverlay.Button button : slideshow.layout.buttons) {
            // Buttons are numbered in declaration order: gallery/button0, gallery/button1 and so
            // on.
            final ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + "/button" + index++);
            buttonOverlay.bounds = button.bounds;
            buttonOverlay.normalAsset = assets.get(button.defaultId);
            buttonOverlay.selectedAsset = assets.get(button.selectedId);
            // The pressed look reuses the selected image.
            buttonOverlay.downAsset = buttonOverlay.selectedAsset;

            final OverlayAction goToState = new OverlayAction(OverlayAction.Type.GO_TO_STATE);
            goToState.target = slideshow.id;
            goToState.value = button.targetId;
            final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            // With stop enabled the click first sends STOP to the slideshow and then goes to the
            // state; the SEQUENCE group keeps that order.
            if (button.stopEnabled) {
                final OverlayAction stop = new OverlayAction(OverlayAction.Type.STOP);
                stop.target = slideshow.id;
                final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions.add(stop);
                group.actions.add(goToState);
                binding.action = group;
            } else {
                binding.action = goToState;
            }
            buttonOverlay.bindings.add(binding);
            // Ties the button's selected look to the slideshow being in the button's target state.
            buttonOverlay.matchBindings.add(new MatchOverlayBinding(slideshow.id, MatchOverlayBinding.PROPERTY_STATE, button.targetId));
            buttons.add(buttonOverlay);
        }
        return multiState;
    }

    /** Finds an overlay by id among the overlays and, depth first, their children. */
    private static Overlay findOverlay(List<Overlay> overlays, String id) {
        for (Overlay overlay : overlays) {
            // id must not be null; readOverlay calls this only with a non-null source id.
            if (id.equals(overlay.id)) {
                return overlay;
            }
            Overlay found = null;
            // Only scrollable frames and multi-state overlays are searched into; overlays of other
            // types are treated as leaves.
            if (overlay instanceof ScrollableFrameOverlay) {
                found = findOverlay(((ScrollableFrameOverlay) overlay).children, id);
            } else if (overlay instanceof MultiStateOverlay) {
                for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                    // Once a match is found later states are passed over, so a child shared by
                    // several states is returned from the first.
                    found = found != null ? found : findOverlay(state.children, id);
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The size of the area the overlays cover, measured from 0,0. */
    private static Dimension extent(List<Overlay> overlays) {
        // Example: children at 50,0 to 150,100 and 0,200 to 80,260 give 150 by 260; an empty list
        // gives 0 by 0.
        int width = 0;
        int height = 0;
        for (Overlay overlay : overlays) {
            if (overlay.bounds != null) {
                // Only right and bottom edges count, so the area starts at 0,0 and negative
                // offsets add nothing.
                width = Math.max(width, overlay.bounds.right);
                height = Math.max(height, overlay.bounds.bottom);
            }
        }
        return new Dimension(width, height);
    }

    //
    // Actions
    //

    /**
     * Reads the action and group elements inside the element the parser is on, up to its END_TAG.
     */
    private List<BaseOverlayAction> readActions(XmlPullParser parser) throws XmlPullParserException, IOException {
        final List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tagName = parser.getName();
            // Read before branching, because readActions on a group moves the parser past the
            // group's start tag and its attributes are then unavailable; absent means 1.
            final int loopCount = readInt(parser, "loopCount", 1);
            final BaseOverlayAction action;
            if ("group".equals(tagName)) {
                // An unknown or missing group type throws and fails the whole article.
                final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(parser.getAttributeValue(null, "type")));
                // The recursion consumes the group's children up to its end tag, so groups nest to
                // any depth.
                group.actions.addAll(readActions(parser));
                action = group;
            } else if ("action".equals(tagName)) {
                action = readAction(parser);
                skipTag(parser);
            } else {
                // Unknown elements add nothing; continue keeps the unset action from being used.
                skipTag(parser);
                continue;
            }
            // Set here for plain actions and groups alike, replacing whatever the constructors
            // left.
            action.loopCount = loopCount;
            actions.add(action);
        }
        return actions;
    }

    private static BaseOverlayAction readAction(XmlPullParser parser) {
        final String type = parser.getAttributeValue(null, "type");
        // openLink and sleep are matched first because they are not OverlayAction types;
        // fromString would throw on them.
        if ("openLink".equals(type)) {
            final String url = parser.getAttributeValue(null, "url");
            // The URL is parsed but not resolved against the root; confirm and openInApp default
            // to false.
            return new OpenLinkAction(url != null ? Uri.parse(url) : null, readBoolean(parser, "confirm", false),
                    readBoolean(parser, "openInApp", false));
        } else if ("sleep".equals(type)) {
            // A missing or non-numeric time waits 0 ms.
            return new SleepOverlayAction(readInt(parser, "time", 0));
        }
        // Any other name, a missing one included, must be an OverlayAction type, else
        // IllegalArgumentException fails the read.
        final OverlayAction action = new OverlayAction(OverlayAction.Type.fromString(type));
        action.target = parser.getAttributeValue(null, "target");
        action.value = parser.getAttributeValue(null, "value");
        return action;
    }

    //
    // Helpers
    //

    /**
     * Creates the asset for a source path relative to the root. A PDF source may end in
     * "#page" (zero-based); the asset then keeps the path without it, as the manifest lists it.
     */
    private static Asset createAsset(AssetType type, String source, Dimension size, File root) {
        if (type == AssetType.PDF) {
            final String file = PdfUtils.getSourceWithoutPageIndex(source);
            // The +1 skips the separator: if the helper returns doc.pdf for doc.pdf#3, the
            // remainder is 3 and so is pageIndex; a source without suffix is page 0.
            final int pageIndex = file.length() < source.length() ? Integer.parseInt(source.substring(file.length() + 1)) : 0;
            return new PdfAsset(Uri.fromFile(new File(root, file)), file, size, pageIndex);
        }
        final Uri uri = Uri.fromFile(new File(root, source));
        // HTML gives an HtmlAsset; every other type gives a RasterAsset.
        return type == AssetType.HTML ? new HtmlAsset(uri, source, size) : new RasterAsset(uri, source, size);
    }

    /** An absolute URL as it is; a path relative to the article root as a file URI. */
    private static Uri resolve(File root, String url) {
        if (url == null) {
            return null;
        }
        final Uri uri = Uri.parse(url);
        // A value with a scheme, such as an http address, is returned unchanged; one without, such
        // as media/clip.mp4, becomes a file URI under the root.
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, url));
    }

    private static Rect readRect(XmlPullParser parser) {
        return readRect(parser, "x", "y", "width", "height");
    }

    /** Null unless both width and height are given; x and y default to 0. */
    private static Rect readRect(XmlPullParser parser, String x, String y, String width, String height) {
        final Dimension size = readSize(parser, width, height);
        if (size == null) {
            return null;
        }
        final int left = readInt(parser, x, 0);
        final int top = readInt(parser, y, 0);
        // Example: x 10, y 20, width 100, height 50 give the rectangle 10,20 to 110,70.
        return new Rect(left, top, left + size.width, top + size.height);
    }

    /** Null unless both values are given. */
    private static Dimension readSize(XmlPullParser parser, String width, String height) {
        // Ints.tryParse rejects null, so a missing attribute is passed as an empty string, which
        // it cannot parse; absent and non-numeric values both end as null.
        final Integer w = Ints.tryParse(nonNull(parser.getAttributeValue(null, width)));
        final Integer h = Ints.tryParse(nonNull(parser.getAttributeValue(null, height)));
        return w != null && h != null ? new Dimension(w, h) : null;
    }

    private static boolean readBoolean(XmlPullParser parser, String name, boolean defaultValue) {
        final String value = parser.getAttributeValue(null, name);
        // Boolean.parseBoolean is true only for true in any case; a present value such as yes or 1
        // gives false, not the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static int readInt(XmlPullParser parser, String name, int defaultValue) {
        final Integer value = Ints.tryParse(nonNull(parser.getAttributeValue(null, name)));
        // A value such as 12.5 does not parse as an int and falls back to the default.
        return value != null ? value : defaultValue;
    }

    private static float readFloat(XmlPullParser parser, String name, float defaultValue) {
        // A value such as 1.5 parses; an unparsable one falls back to the default.
        final Float value = Floats.tryParse(nonNull(parser.getAttributeValue(null, name)));
        return value != null ? value : defaultValue;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught; the null check lets callers pass an absent overlays
                // stream.
                closeable.close();
            } catch (final IOException e) {
                // Failures on close are ignored
            }
        }
    }
}
