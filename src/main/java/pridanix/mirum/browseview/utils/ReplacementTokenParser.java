package pridanix.mirum.browseview.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the text of a card template field. The text may hold replacement tokens written as
 * {@code {{name}}} (case-insensitive), replaced by the metadata of the card's content:
 * title, shortTitle, abstract, shortAbstract, author, category, department, importance,
 * advertiser, published and availabilityDate (dates in the device's medium date format).
 * A token without a value, or an unknown one, becomes empty.
 */
public final class ReplacementTokenParser {

    private static final Pattern TOKEN = Pattern.compile("\\{\\{\\s*([A-Za-z]+)\\s*\\}\\}");

    private ReplacementTokenParser() {
    }

    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            return "";
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = valueOf(matcher.group(1), content, context);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(result);
        return result.toString().trim();
    }

    private static String valueOf(String token, ContentElement<?> content, Context context) {
        switch (token.toLowerCase()) {
            case "title":
                return content.getTitle();
            case "shorttitle":
                return content.getShortTitle();
            case "abstract":
                return content.getAbstract();
            case "shortabstract":
                return content.getShortAbstract();
            case "author":
                return content.getAuthor();
            case "category":
                return content.getCategory();
            case "department":
                return content.getDepartment();
            case "importance":
                return content.getImportance();
            case "advertiser":
                return content.getAdvertiser();
            case "published":
                return formatDate(content.getPublished(), context);
            case "availabilitydate":
                return formatDate(content.getAvailabilityDate(), context);
            default:
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Unknown card text token %s", token);
                return null;
        }
    }

    private static String formatDate(Date date, Context context) {
        return date == null ? null : DateFormat.getMediumDateFormat(context).format(date);
    }
}
