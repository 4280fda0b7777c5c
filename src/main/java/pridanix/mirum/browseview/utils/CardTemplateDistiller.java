/*
 * Turns a card template into pixel geometry by working inward, writing into the
 * DistilledCardTemplate it is given. It first sizes the cell box, then subtracts the card margins
 * to get the card size, and subtracts the padding to get the internal area. Inside that area it
 * places the image according to the blueprint, gives the metadata group what is left, and sizes
 * each text field within the group. Each level resolves its lengths against the size of the level
 * that encloses it. The image must be distilled before the group, because the group reads
 * card.image, and distillationComplete fires only after every field has been written.
 */
package pridanix.mirum.browseview.utils;

import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.DistilledCardTemplate;
import pridanix.mirum.model.vo.CardTemplateDescriptor;

import android.util.DisplayMetrics;

import java.util.Map;

/**
 * Resolves a card template (sizes in cells, lengths as text such as "8dip" or "5%") into pixel
 * values for one browse page geometry. A card spans template width x height cells; its box
 * includes the gutters it covers. Inside the box come the card margins, then the padding, then
 * the image and the metadata group placed according to the blueprint.
 */
public final class CardTemplateDistiller {

    /**
     * Only static methods; never instantiated.
     */
    private CardTemplateDistiller() {
    }

    public static void distill(DistilledCardTemplate out, CardTemplate template, int cellWidthPixels, int cellHeightPixels,
                               int marginPixels, int gutterPixels, int numColumns, DisplayMetrics metrics) {
        // Clamps the template to between 1 and numColumns columns and at least one row, matching
        // CardAdapter's spans.
        int columns = Math.max(1, Math.min(template.getWidth(), numColumns));
        int rows = Math.max(1, template.getHeight());
        // A card covers the gutters between the cells it spans. For 3 columns of 100 px with 10 px
        // gutters, the box is 3 * 100 + 2 * 10 = 320 px.
        int boxWidth = columns * cellWidthPixels + (columns - 1) * gutterPixels;
        int boxHeight = rows * cellHeightPixels + (rows - 1) * gutterPixels;

        // Left and right lengths are resolved with the box width as reference, and top and bottom
        // lengths with the box height.
        out.marginLeft = px(template.getMargin(CardTemplate.Layout.LEFT), boxWidth, metrics);
        out.marginRight = px(template.getMargin(CardTemplate.Layout.RIGHT), boxWidth, metrics);
        out.marginTop = px(template.getMargin(CardTemplate.Layout.TOP), boxHeight, metrics);
        out.marginBottom = px(template.getMargin(CardTemplate.Layout.BOTTOM), boxHeight, metrics);
        // Clamped at 0, so margins larger than the box give an empty card instead of a negative
        // size.
        out.width = Math.max(0, boxWidth - out.marginLeft - out.marginRight);
        out.height = Math.max(0, boxHeight - out.marginTop - out.marginBottom);

        // Padding is resolved against the card size after margins, not against the box.
        out.paddingLeft = px(template.getPadding(CardTemplate.Layout.LEFT), out.width, metrics);
        out.paddingRight = px(template.getPadding(CardTemplate.Layout.RIGHT), out.width, metrics);
        out.paddingTop = px(template.getPadding(CardTemplate.Layout.TOP), out.height, metrics);
        out.paddingBottom = px(template.getPadding(CardTemplate.Layout.BOTTOM), out.height, metrics);
        out.internalWidth = Math.max(0, out.width - out.paddingLeft - out.paddingRight);
        out.internalHeight = Math.max(0, out.height - out.paddingTop - out.paddingBottom);

        out.backgroundColor = template.getBackgroundColor();
        // A template without a blueprint is laid out with the image on top.
        out.blueprint = template.getBlueprint() != null ? template.getBlueprint() : CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        // Borders use the card size after margins as their reference, like the padding does.
        out.borderLeft = border(template.getBorder(CardTemplate.Layout.LEFT), out.width, metrics);
        out.borderRight = border(template.getBorder(CardTemplate.Layout.RIGHT), out.width, metrics);
        out.borderTop = border(template.getBorder(CardTemplate.Layout.TOP), out.height, metrics);
        out.borderBottom = border(template.getBorder(CardTemplate.Layout.BOTTOM), out.height, metrics);

        CardTemplateDescriptor.TemplateImage image = template.getImage();
        // Without an image, the layout uses METADATA_ONLY, while out.blueprint still keeps the
        // template's own blueprint.
        CardTemplate.CardBlueprint blueprint = image == null ? CardTemplate.CardBlueprint.METADATA_ONLY : out.blueprint;
        // Must run before distillGroup, which reads the image bounds stored on out.
        out.image = distillImage(image, blueprint, out, metrics);
        out.metadataGroup = distillGroup(template.getMetadataGroup(), blueprint, out, metrics);

        // Set, and the signal sent, only after every field is filled, so listeners always see a
        // complete template.
        out.initialized = true;
        out.distillationComplete.dispatch(null);
    }

    /**
     * Places the image in the internal area: across the top, down one side, or over all of it.
     * Its other side follows the image aspect ratio (width / height), or takes half of the area
     * when the template gives none.
     */
    private static DistilledCardTemplate.DistilledTemplateImage distillImage(CardTemplateDescriptor.TemplateImage image,
            CardTemplate.CardBlueprint blueprint, DistilledCardTemplate card, DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledTemplateImage out = new DistilledCardTemplate.DistilledTemplateImage();
        // An invisible image returns at once with default values. distillGroup never reads its
        // bounds under METADATA_ONLY, because that case falls to default.
        out.isVisible = blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;
        if (!out.isVisible) {
            return out;
        }
        out.backgroundColor = image.backgroundColor;
        out.overlayColor = image.overlayColor;
        Map<CardTemplate.Layout, String> margins = image.margins;
        // Image margins are resolved against the internal area, that is, the card after its
        // padding.
        int marginLeft = px(margins.get(CardTemplate.Layout.LEFT), card.internalWidth, metrics);
        int marginRight = px(margins.get(CardTemplate.Layout.RIGHT), card.internalWidth, metrics);
        int marginTop = px(margins.get(CardTemplate.Layout.TOP), card.internalHeight, metrics);
        int marginBottom = px(margins.get(CardTemplate.Layout.BOTTOM), card.internalHeight, metrics);
        int availableWidth = Math.max(0, card.internalWidth - marginLeft - marginRight);
        int availableHeight = Math.max(0, card.internalHeight - marginTop - marginBottom);
        double ratio = image.aspectRatio;

        switch (blueprint) {
            case IMAGE_ON_LEFT:
            case IMAGE_ON_RIGHT:
                out.height = availableHeight;
                // A side image fills the height, and its width follows the ratio up to the
                // available width. For an area of 200 x 120 with ratio 1.5, the width is 180. With
                // no ratio, it is 200 / 2 = 100.
                out.width = Math.min(availableWidth, ratio > 0 ? (int) Math.round(availableHeight * ratio) : availableWidth / 2);
                break;
            case FULL_IMAGE:
                out.width = availableWidth;
                out.height = availableHeight;
                break;
            case IMAGE_ON_TOP:
            default:
                out.width = availableWidth;
                // A top image fills the width, and its height follows the ratio up to the
                // available height. A width of 300 with ratio 1.5 gives 200. With no ratio, the
                // image takes half the available height.
                out.height = Math.min(availableHeight, ratio > 0 ? (int) Math.round(availableWidth / ratio) : availableHeight / 2);
                break;
        }
        // Coordinates are measured from the card's edge inside its margins, so the padding is
        // added to the image margin.
        out.top = card.paddingTop + marginTop;
        // A right-side image is pushed against the right edge of the internal area, less its right
        // margin.
        out.left = blueprint == CardTemplate.CardBlueprint.IMAGE_ON_RIGHT
                ? card.paddingLeft + card.internalWidth - marginRight - out.width
                : card.paddingLeft + marginLeft;
        out.right = out.left + out.width;
        out.bottom = out.top + out.height;
        return out;
    }

    /**
     * The metadata group takes what the image leaves (all of the area for a full image, which it
     * overlays).
     */
    private static DistilledCardTemplate.DistilledMetadataGroup distillGroup(CardTemplateDescriptor.MetadataGroup group,
            CardTemplate.CardBlueprint blueprint, DistilledCardTemplate card, DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledMetadataGroup out = new DistilledCardTemplate.DistilledMetadataGroup();
        DistilledCardTemplate.DistilledTemplateImage image = card.image;
        // The area starts as the whole internal area. FULL_IMAGE and METADATA_ONLY keep it, so
        // under a full image the group overlaps the picture.
        int areaLeft = card.paddingLeft;
        int areaTop = card.paddingTop;
        int areaRight = card.paddingLeft + card.internalWidth;
        int areaBottom = card.paddingTop + card.internalHeight;
        switch (blueprint) {
            case IMAGE_ON_TOP:
                // min and max stop the area edges from crossing, so areaWidth and areaHeight are
                // never negative.
                areaTop = Math.min(areaBottom, image.bottom);
                break;
            case IMAGE_ON_LEFT:
                areaLeft = Math.min(areaRight, image.right);
                break;
            case IMAGE_ON_RIGHT:
                areaRight = Math.max(areaLeft, image.left);
                break;
            default:
                break;
        }
        int areaWidth = areaRight - areaLeft;
        int areaHeight = areaBottom - areaTop;
        // Group margins are resolved against the area the image leaves.
        out.left = areaLeft + px(group.margins.get(CardTemplate.Layout.LEFT), areaWidth, metrics);
        // Keeping right at or after left, and bottom at or after top, makes oversized margins
        // collapse the group to zero size rather than a negative one.
        out.right = Math.max(out.left, areaRight - px(group.margins.get(CardTemplate.Layout.RIGHT), areaWidth, metrics));
        out.top = areaTop + px(group.margins.get(CardTemplate.Layout.TOP), areaHeight, metrics);
        out.bottom = Math.max(out.top, areaBottom - px(group.margins.get(CardTemplate.Layout.BOTTOM), areaHeight, metrics));
        out.width = out.right - out.left;
        out.height = out.bottom - out.top;
        out.paddingLeft = px(group.padding.get(CardTemplate.Layout.LEFT), out.width, metrics);
        out.paddingRight = px(group.padding.get(CardTemplate.Layout.RIGHT), out.width, metrics);
        out.paddingTop = px(group.padding.get(CardTemplate.Layout.TOP), out.height, metrics);
        out.paddingBottom = px(group.padding.get(CardTemplate.Layout.BOTTOM), out.height, metrics);
        out.align = group.align;
        out.backgroundColor = group.backgroundColor;

        // Every field shares the group's inner width, after the group padding.
        int fieldWidth = Math.max(0, out.width - out.paddingLeft - out.paddingRight);
        out.field1 = distillField(group.field1, fieldWidth, metrics);
        out.field2 = distillField(group.field2, fieldWidth, metrics);
        out.field3 = distillField(group.field3, fieldWidth, metrics);
        return out;
    }

    private static DistilledCardTemplate.DistilledTextField distillField(CardTemplateDescriptor.TextField field, int groupWidth,
                                                                        DisplayMetrics metrics) {
        // A missing field stays null on the distilled group.
        if (field == null) {
            return null;
        }
        DistilledCardTemplate.DistilledTextField out = new DistilledCardTemplate.DistilledTextField();
        out.align = field.align;
        out.fontFace = field.fontFace;
        out.fontColor = field.fontColor;
        out.backgroundColor = field.backgroundColor;
        out.marginLeft = px(field.margins.get(CardTemplate.Layout.LEFT), groupWidth, metrics);
        out.marginRight = px(field.margins.get(CardTemplate.Layout.RIGHT), groupWidth, metrics);
        out.marginTop = px(field.margins.get(CardTemplate.Layout.TOP), groupWidth, metrics);
        out.marginBottom = px(field.margins.get(CardTemplate.Layout.BOTTOM), groupWidth, metrics);
        // The field width is the group's inner width less the field's own horizontal margins,
        // clamped at 0.
        out.width = Math.max(0, groupWidth - out.marginLeft - out.marginRight);
        out.paddingLeft = px(field.padding.get(CardTemplate.Layout.LEFT), out.width, metrics);
        out.paddingRight = px(field.padding.get(CardTemplate.Layout.RIGHT), out.width, metrics);
        out.paddingTop = px(field.padding.get(CardTemplate.Layout.TOP), out.width, metrics);
        out.paddingBottom = px(field.padding.get(CardTemplate.Layout.BOTTOM), out.width, metrics);

        // TextView.setTextSize(float) takes scaled pixels, so the size is handed over in sp.
        int fontSizePx = px(field.fontSize, 0, metrics);
        // For example, a 24 px font at scaledDensity 2 becomes 12 sp.
        out.fontSize = Math.round(fontSizePx / metrics.scaledDensity);
        // "auto" keeps the font's own line height and letter spacing.
        out.addedLineHeight = isAuto(field.leading) ? 0 : Math.max(0, px(field.leading, 0, metrics) - fontSizePx);
        // Letter spacing is stored as a fraction of the font size. For example, 2 px spacing on a
        // 20 px font gives 0.1. A zero font size gives 0 instead of dividing by zero.
        out.letterSpacing = isAuto(field.letterSpacing) || fontSizePx == 0 ? 0f
                : px(field.letterSpacing, 0, metrics) / (float) fontSizePx;
        return out;
    }

    private static boolean isAuto(String value) {
        // A missing value counts as auto, and case and surrounding spaces are ignored.
        return value == null || "auto".equalsIgnoreCase(value.trim());
    }

    private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, int referencePx,
                                                               DisplayMetrics metrics) {
        // A missing border still yields an object, with color and stroke left at their defaults.
        DistilledCardTemplate.DistilledBorder out = new DistilledCardTemplate.DistilledBorder();
        if (border != null) {
            out.color = border.color;
            out.stroke = px(border.stroke, referencePx, metrics);
        }
        return out;
    }

    private static int px(String value, int referencePx, DisplayMetrics metrics) {
        // Every length in this class goes through this single conversion, with the caller's
        // reference size used for relative values.
        return pridanix.mirum.utils.UiUtils.dimensionalStringToPx(value, 0, referencePx, metrics);
    }
}
