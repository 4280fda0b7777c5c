/*
 * Turns entity delivery service JSON into model/vo descriptors. Each public parse method reads a
 * stream into a tree with read, then hands it to the matching to* builder, which fills the shared
 * entity and content fields through fillEntity and fillContent and then its own fields. The nested
 * flag passed down each call chain decides whether an entity without an "isShell" key becomes a
 * shell. The small static readers map an absent key or JSON null to null or a fallback, so
 * descriptor fields stay unset instead of turning false or 0.
 */
package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.BannerDescriptor;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ContentDescriptor;
import pridanix.mirum.model.vo.DownSamplesLinkDescriptor;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.IslandDescriptor;
import pridanix.mirum.model.vo.LayoutDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.model.vo.PublicationDescriptor;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the JSON of the entity delivery service into the descriptors of model/vo. The JSON keys
 * are the descriptor field names; "_links" holds the link map ({"self": {"href": ...}, ...}, a
 * link may also be an array of links) and "entityType" tells the element types of an elements
 * page apart. An entity nested in another one (elements, embedded top-level content, layouts and
 * card templates, links turned into descriptors) is a shell unless it says "isShell": false; the
 * entity a document describes is not a shell unless it says so. notes/schema-A.md has examples.
 */
@Singleton
public class EntityDeliveryServiceParser {

    private static final String LINKS = "_links";
    /**
     * Tried in order by date(). For example, "…T10:00:00.250Z" matches the first pattern, while
     * "…T10:00:00Z" fails it at the '.' and matches the second. Only a literal trailing Z is
     * accepted, not a numeric offset.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    /**
     * A single mapper serves both readTree and the convertValue calls in link(). Jackson's
     * ObjectMapper can be shared across threads once configured, which matters because this parser
     * is a singleton.
     */
    private final ObjectMapper _mapper = new ObjectMapper();

    @Inject
    public EntityDeliveryServiceParser() {
    }

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
        // The publication document is read as top level, so it is a shell only if it says so. Its
        // top-level content collections are built as nested.
        return toPublication(read(in));
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
        // These single-entity parses all pass nested=false, so the returned descriptor is full
        // unless the JSON carries "isShell": true.
        return toCollection(read(in), false);
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
        return toArticle(read(in), false);
    }

    public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
        return toBanner(read(in), false);
    }

    /**
     * Parses a page of a collection's elements (also an embedded "elements" object).
     */
    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
        // toElements always fills the page itself as top level, while every element in it is built
        // as nested and is therefore a shell by default.
        return toElements(read(in));
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
        return toLayout(read(in), false);
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
        return toCardTemplate(read(in), false);
    }

    /**
     * A shell layout descriptor for a collection's "layout" link; its id, name and version come
     * from the link's entityId, entityName and version.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
        // The returned shell's "self" and "latestVersion" links both point at the link's href.
        return linkToShell(link, new LayoutDescriptor());
    }

    /**
     * Parses an article given as a tree (used for lists of articles served by other servers).
     */
    ArticleDescriptor toArticle(JsonNode node, boolean nested) {
        // ArticlesJsonParser also calls this with nested=false for each item of a JSON array.
        // Boolean and integer fields come from bool and integer, so an absent key leaves them null
        // rather than false or 0.
        ArticleDescriptor desc = new ArticleDescriptor();
        fillContent(node, desc, nested);
        desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
        desc.accessState = text(node, "accessState");
        desc.includeInHome = bool(node, "includeInHome");
        desc.isFitToScreen = bool(node, "isFitToScreen");
        desc.pages = integer(node, "pages");
        desc.isSmoothscrolling = bool(node, "isSmoothscrolling");
        desc.isTrustedContent = bool(node, "isTrustedContent");
        return desc;
    }

    JsonNode read(InputStream in) throws EntityDeliveryServiceParserException {
        try {
            JsonNode node = _mapper.readTree(in);
            // isContainerNode accepts an object or an array; arrays are accepted because
            // ArticlesJsonParser reads a list of articles through this. A bare scalar such as 42,
            // or empty input, is refused.
            if (node == null || !node.isContainerNode()) {
                throw new EntityDeliveryServiceParserException("Delivery service response is not JSON");
            }
            return node;
        } catch (IOException e) {
            // Wrapping I/O and syntax errors here means callers handle one exception type.
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    private PublicationDescriptor toPublication(JsonNode node) {
        PublicationDescriptor desc = new PublicationDescriptor();
        fillEntity(node, desc, false);
        desc.title = text(node, "title");
        desc.productIds = strings(node, "productIds");
        desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
        desc.searchEnabled = bool(node, "searchEnabled");
        desc.searchPreflightEnabled = bool(node, "searchPreflightEnabled");
        desc.searchProductionEnabled = bool(node, "searchProductionEnabled");
        JsonNode tlc = node.path("topLevelContent");
        // fields() of a missing node is an empty iterator, so a publication without
        // "topLevelContent" simply adds nothing. Each value becomes a nested collection, a shell
        // unless it says "isShell": false.
        for (Iterator<Map.Entry<String, JsonNode>> it = tlc.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            desc.topLevelContent.put(entry.getKey(), toCollection(entry.getValue(), true));
        }
        return desc;
    }

    private CollectionDescriptor toCollection(JsonNode node, boolean nested) {
        CollectionDescriptor desc = new CollectionDescriptor();
        fillContent(node, desc, nested);
        // Without this guard an absent key would write null over the descriptor's own default for
        // isSearch.
        if (node.has("isSearch")) {
            desc.isSearch = bool(node, "isSearch");
        }
        desc.searchKeyword = text(node, "searchKeyword");
        desc.openTo = text(node, "openTo");
        desc.allowDownload = bool(node, "allowDownload");
        desc.isIssue = bool(node, "isIssue");
        desc.maxSize = integer(node, "maxSize");
        desc.horizontalNavigation = bool(node, "horizontalNavigation");
        desc.readingPosition = text(node, "readingPosition");
        // Elements and layout are built only when embedded as objects. The layout is nested, so it
        // is a shell unless it says otherwise.
        if (node.path("elements").isObject()) {
            desc.elements = toElements(node.get("elements"));
        }
        if (node.path("layout").isObject()) {
            desc.layout = toLayout(node.get("layout"), true);
        }
        // cardTemplates gives null, not an empty list, when the key is absent, so "none sent"
        // stays distinguishable from "sent empty".
        desc.cardTemplates = cardTemplates(node.get("cardTemplates"));
        JsonNode restricted = node.get("restrictedCollectionMap");
        if (restricted != null && restricted.isObject()) {
            desc.restrictedCollectionMap = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, JsonNode>> it = restricted.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                // Values go through asText, so a number value 7 is stored as "7".
                desc.restrictedCollectionMap.put(entry.getKey(), entry.getValue().asText());
            }
        }
        return desc;
    }

    private BannerDescriptor toBanner(JsonNode node, boolean nested) {
        BannerDescriptor desc = new BannerDescriptor();
        fillContent(node, desc, nested);
        desc.tapAction = text(node, "tapAction");
        return desc;
    }

    private ElementsDescriptor toElements(JsonNode node) {
        ElementsDescriptor desc = new ElementsDescriptor();
        fillEntity(node, desc, false);
        desc.totalNumberOfItems = integer(node, "totalNumberOfItems");
        desc.elements = new ArrayList<ContentDescriptor>();
        for (JsonNode element : node.path("elements")) {
            // Only ARTICLE, VIEW (built as a collection) and BANNER are kept; any other type is
            // logged and dropped. The list can therefore be shorter than totalNumberOfItems, which
            // is copied from the JSON, not counted.
            EntityType type = EntityType.parse(text(element, "entityType"));
            if (type == EntityType.ARTICLE) {
                desc.elements.add(toArticle(element, true));
            } else if (type == EntityType.VIEW) {
                desc.elements.add(toCollection(element, true));
            } else if (type == EntityType.BANNER) {
                desc.elements.add(toBanner(element, true));
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unknown type %s", text(element, "entityType"));
            }
        }
        return desc;
    }

    private LayoutDescriptor toLayout(JsonNode node, boolean nested) {
        LayoutDescriptor desc = new LayoutDescriptor();
        fillEntity(node, desc, nested);
        desc.layoutType = text(node, "layoutType");
        desc.cellsPerLine = integer(node, "cellsPerLine");
        // The value is read as a double and narrowed to float. An absent key or JSON null leaves
        // null, not 0.
        desc.cellAspectRatio = node.hasNonNull("cellAspectRatio") ? (float) node.get("cellAspectRatio").asDouble() : null;
        desc.lateralMargin = text(node, "lateralMargin");
        desc.topMargin = text(node, "topMargin");
        desc.gutter = text(node, "gutter");
        desc.backgroundColor = color(node, "backgroundColor");
        desc.useBackgroundImage = bool(node, "useBackgroundImage");
        // islands is replaced only when the JSON has an array; otherwise the descriptor's own
        // value stays. Each island's top and left are null when missing.
        if (node.path("islands").isArray()) {
            desc.islands = new ArrayList<IslandDescriptor>();
            for (JsonNode islandNode : node.get("islands")) {
                IslandDescriptor island = new IslandDescriptor();
                island.top = integer(islandNode, "top");
                island.left = integer(islandNode, "left");
                island.cardType = text(islandNode, "cardType");
                desc.islands.add(island);
            }
        }
        desc.cardTemplates = cardTemplates(node.get("cardTemplates"));
        return desc;
    }

    private List<CardTemplateDescriptor> cardTemplates(JsonNode node) {
        // Each template is built as nested, so it is a shell unless it says "isShell": false.
        if (node == null || !node.isArray()) {
            return null;
        }
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        for (JsonNode template : node) {
            templates.add(toCardTemplate(template, true));
        }
        return templates;
    }

    private CardTemplateDescriptor toCardTemplate(JsonNode node, boolean nested) {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        fillEntity(node, desc, nested);
        desc.width = integer(node, "width");
        desc.height = integer(node, "height");
        Integer backgroundColor = color(node, "backgroundColor");
        // backgroundColor is set only when a usable color was given, so the descriptor's default
        // survives an absent, null or unparseable value.
        if (backgroundColor != null) {
            desc.backgroundColor = backgroundColor;
        }
        JsonNode borders = node.path("borders");
        // This relies on desc.borders already holding an entry for every side, since the entry is
        // edited in place. A side missing from "borders" (path gives a missing node) leaves that
        // entry untouched, and stroke and color keep their defaults unless given.
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            JsonNode borderNode = side(borders, side);
            if (borderNode != null) {
                CardTemplateDescriptor.Border border = desc.borders.get(side);
                border.stroke = text(borderNode, "stroke", border.stroke);
                border.color = color(borderNode, "color", border.color);
            }
        }
        sides(node.get("margins"), desc.margins);
        sides(node.get("padding"), desc.padding);
        JsonNode imageNode = node.get("image");
        if (imageNode != null && imageNode.isObject()) {
            CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
            sides(imageNode.get("margins"), image.margins);
            // A missing or non-numeric aspectRatio leaves the TemplateImage default. A new image
            // object replaces desc.image only when "image" is an object.
            image.aspectRatio = imageNode.path("aspectRatio").asDouble(image.aspectRatio);
            image.backgroundColor = color(imageNode, "backgroundColor", image.backgroundColor);
            image.overlayColor = color(imageNode, "overlayColor", image.overlayColor);
            image.source = text(imageNode, "source");
            desc.image = image;
        }
        JsonNode groupNode = node.get("metadataGroup");
        if (groupNode != null && groupNode.isObject()) {
            // The existing metadataGroup is edited in place, so its defaults remain for keys not
            // given. textField returns null for an absent field, so field1 to field3 become null
            // when missing.
            CardTemplateDescriptor.MetadataGroup group = desc.metadataGroup;
            sides(groupNode.get("margins"), group.margins);
            sides(groupNode.get("padding"), group.padding);
            group.field1 = textField(groupNode.get("field1"));
            group.field2 = textField(groupNode.get("field2"));
            group.field3 = textField(groupNode.get("field3"));
            if (groupNode.hasNonNull("align")) {
                group.align = CardTemplate.GroupAlignment.parse(groupNode.get("align").asText());
            }
            group.backgroundColor = color(groupNode, "backgroundColor", group.backgroundColor);
        }
        if (node.hasNonNull("blueprint")) {
            desc.blueprint = CardTemplate.CardBlueprint.parse(node.get("blueprint").asText());
        }
        return desc;
    }

    private CardTemplateDescriptor.TextField textField(JsonNode node) {
        // Returns null for an absent or non-object field. Otherwise it starts from a new
        // TextField's defaults, which each key present overrides.
        if (node == null || !node.isObject()) {
            return null;
        }
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        sides(node.get("margins"), field.margins);
        sides(node.get("padding"), field.padding);
        if (node.hasNonNull("align")) {
            field.align = CardTemplate.TextAlignment.parse(node.get("align").asText());
        }
        field.fontFace = text(node, "fontFace", field.fontFace);
        field.fontSize = text(node, "fontSize", field.fontSize);
        field.fontColor = color(node, "fontColor", field.fontColor);
        field.backgroundColor = color(node, "backgroundColor", field.backgroundColor);
        field.leading = text(node, "leading", field.leading);
        field.letterSpacing = text(node, "letterSpacing", field.letterSpacing);
        field.text = text(node, "text", field.text);
        return field;
    }

    /**
     * Reads {"left": .., "right": .., "top": .., "bottom": ..} into a map keyed by side; sides
     * not given keep their value.
     */
    private static void sides(JsonNode node, Map<CardTemplate.Layout, String> target) {
        // A null node, such as an absent "margins", leaves the target map unchanged. A JSON null
        // for one side also keeps that side's value.
        if (node == null) {
            return;
        }
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            JsonNode value = side(node, side);
            if (value != null && !value.isNull()) {
                target.put(side, value.asText());
            }
        }
    }

    private static JsonNode side(JsonNode node, CardTemplate.Layout side) {
        // The lowercase name is tried first, then the name exactly as declared. Locale.US keeps
        // the lowercasing independent of the device language, where a locale such as Turkish would
        // change the letter i.
        JsonNode value = node.get(side.name().toLowerCase(Locale.US));
        return value != null ? value : node.get(side.name());
    }

    private void fillContent(JsonNode node, ContentDescriptor desc, boolean nested) {
        fillEntity(node, desc, nested);
        desc.title = text(node, "title");
        desc.shortTitle = text(node, "shortTitle");
        desc.longAbstract = text(node, "longAbstract");
        desc.shortAbstract = text(node, "shortAbstract");
        List<String> keywords = strings(node, "keywords");
        // keywords stays null when absent or not an array; a single string is not turned into a
        // one-item list.
        desc.keywords = keywords == null ? null : new ArrayList<String>(keywords);
        desc.productIds = strings(node, "productIds");
        desc.department = text(node, "department");
        desc.category = text(node, "category");
        desc.author = text(node, "author");
        desc.authorUrl = text(node, "authorUrl");
        desc.isAd = bool(node, "isAd");
        desc.adType = text(node, "adType");
        desc.adCategory = text(node, "adCategory");
        desc.advertiser = text(node, "advertiser");
        desc.importance = text(node, "importance");
        desc.socialShareUrl = text(node, "socialShareUrl");
        desc.sortValue = text(node, "sortValue");
        desc.availabilityDate = date(node, "availabilityDate");
    }

    private void fillEntity(JsonNode node, EntityDescriptor desc, boolean nested) {
        // An explicit "isShell" wins; otherwise the caller's nested flag decides. For example, an
        // element without the key gives true, while the top-level document without it gives false.
        desc.isShell = node.has("isShell") ? bool(node, "isShell") : nested;
        desc.entityId = text(node, "entityId");
        desc.name = text(node, "name");
        desc.version = text(node, "version");
        desc.published = date(node, "published");
        desc.created = date(node, "created");
        desc.modified = date(node, "modified");
        desc.publicationId = text(node, "publicationId");
        desc.url = text(node, "url");
        desc.sortValue = text(node, "sortValue");
        // The links are parsed before selfHref because self.href is its fallback. An explicit
        // "selfHref" key wins over "_links".self.href.
        desc.links = links(node.get(LINKS));
        LinkDescriptor self = desc.links.get("self");
        desc.selfHref = text(node, "selfHref", self != null ? self.href : null);
    }

    /**
     * @return the link map, empty (never null) when there are no links
     */
    private Map<String, LinkDescriptor> links(JsonNode node) {
        // Values that are neither objects nor arrays, such as a plain string, are dropped.
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        if (node == null) {
            return links;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String name = entry.getKey();
            JsonNode value = entry.getValue();
            if (value.isArray()) {
                // A list of links: card templates become shell descriptors, others stay links.
                LinkDescriptor link = new LinkDescriptor();
                link.name = name;
                link.otherData = new HashMap<String, Object>();
                List<Object> items = new ArrayList<Object>();
                for (JsonNode item : value) {
                    LinkDescriptor itemLink = link(name, item);
                    // For example, "cardTemplates": [{"href": "a", "entityId": "x"}] becomes a
                    // wrapper link with a null href. Its otherData maps "cardTemplates" to a list
                    // holding one shell CardTemplateDescriptor with selfHref "a" and entityId "x".
                    items.add("cardTemplates".equals(name) ? linkToShell(itemLink, new CardTemplateDescriptor()) : itemLink);
                }
                link.otherData.put(name, items);
                links.put(name, link);
            } else if (value.isObject()) {
                links.put(name, link(name, value));
            }
        }
        return links;
    }

    /**
     * {"href": .., "name": .., "downSamples": {"<size>": "<href>"}, any other key goes to otherData}
     */
    private LinkDescriptor link(String name, JsonNode node) {
        LinkDescriptor link = new LinkDescriptor();
        // The name defaults to the map key and is replaced if the link has its own "name".
        link.name = name;
        link.otherData = new HashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            if ("href".equals(key)) {
                link.href = value.asText();
            } else if ("name".equals(key)) {
                link.name = value.asText();
            } else if ("downSamples".equals(key)) {
                link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
                for (Iterator<Map.Entry<String, JsonNode>> sizes = value.fields(); sizes.hasNext(); ) {
                    Map.Entry<String, JsonNode> size = sizes.next();
                    try {
                        // Sizes must be integer keys: "320" maps to 320, while a key like "large"
                        // is logged and skipped.
                        link.downSamplesDescriptor.downSamples.put(Integer.valueOf(size.getKey()), size.getValue().asText());
                    } catch (NumberFormatException e) {
                        DpsLog.w(DpsLogCategory.PARSING, "Ignoring down sample size %s", size.getKey());
                    }
                }
            } else {
                // convertValue to Object gives plain Java values: maps for objects, lists for
                // arrays, and boxed numbers, strings and booleans otherwise. linkToShell reads
                // entityId, entityName and version from these.
                link.otherData.put(key, _mapper.convertValue(value, Object.class));
            }
        }
        return link;
    }

    private static <T extends EntityDescriptor> T linkToShell(LinkDescriptor link, T desc) {
        desc.selfHref = link.href;
        if (link.otherData != null) {
            desc.entityId = (String) link.otherData.get("entityId");
            desc.name = (String) link.otherData.get("entityName");
            Object version = link.otherData.get("version");
            // version is turned into text with toString, so a numeric version 3 becomes "3".
            desc.version = version == null ? null : version.toString();
        }
        // Both "self" and "latestVersion" share this one link object, and any links the shell had
        // are replaced.
        LinkDescriptor self = new LinkDescriptor();
        self.name = "self";
        self.href = link.href;
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("self", self);
        desc.links.put("latestVersion", self);
        desc.isShell = true;
        return desc;
    }

    private static String text(JsonNode node, String key) {
        return text(node, key, null);
    }

    private static String text(JsonNode node, String key, String fallback) {
        JsonNode value = node.get(key);
        // asText turns a number 12 into "12" and a boolean into "true" or "false". Only an absent
        // key or JSON null gives the fallback.
        return value == null || value.isNull() ? fallback : value.asText();
    }

    private static Boolean bool(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asBoolean is true for JSON true, the text "true" or a non-zero number. Other text, such
        // as "yes", gives false.
        return value == null || value.isNull() ? null : value.asBoolean();
    }

    private static Integer integer(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asInt parses numeric text ("12" gives 12), truncates a double (2.7 gives 2), and gives 0
        // for other text.
        return value == null || value.isNull() ? null : value.asInt();
    }

    private static List<String> strings(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // A non-array value, even a single string, gives null rather than a one-item list.
        if (value == null || !value.isArray()) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (JsonNode item : value) {
            list.add(item.asText());
        }
        return list;
    }

    /**
     * A color is an int (used as is) or a string that android.graphics.Color understands,
     * e.g. "#FF8800" (opaque) or "#80FF8800".
     */
    private static Integer color(JsonNode node, String key) {
        JsonNode value = node.get(key);
        if (value == null || value.isNull()) {
            return null;
        }
        // A number is taken as the packed ARGB int without checks. A string "#FF8800" parses to
        // the opaque 0xFFFF8800, and an unparseable string is logged and gives null.
        if (value.isNumber()) {
            return value.asInt();
        }
        try {
            return Color.parseColor(value.asText());
        } catch (IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.PARSING, "Ignoring color %s of %s", value.asText(), key);
            return null;
        }
    }

    private static int color(JsonNode node, String key, int fallback) {
        Integer value = color(node, key);
        // The fallback is returned for an absent, null or unparseable color.
        return value == null ? fallback : value;
    }

    /**
     * A date is epoch milliseconds or an ISO 8601 UTC string, e.g. "2024-05-01T10:00:00Z".
     */
    private static Date date(JsonNode node, String key) {
        JsonNode value = node.get(key);
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber()) {
            // A number is taken as epoch milliseconds.
            return new Date(value.asLong());
        }
        for (String format : DATE_FORMATS) {
            // A new SimpleDateFormat is made for each attempt because instances are not
            // thread-safe and this parser is a shared singleton. Both formats read the text as
            // UTC.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return parser.parse(value.asText());
            } catch (ParseException e) {
                // try the next format
            }
        }
        // Text matching neither format is logged and gives null, so a bad date never fails the
        // whole parse.
        DpsLog.w(DpsLogCategory.PARSING, "Ignoring date %s of %s", value.asText(), key);
        return null;
    }
}
