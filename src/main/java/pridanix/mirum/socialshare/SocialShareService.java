/*
 * Builds the share text and the chooser intent used when content is shared, and records which
 * target app a share went to. getShareIntent is the entry point. It queries the activities that
 * accept plain-text sends, builds one intent per app with text from getGenericText,
 * getFacebookText, getTwitterText, getEmailText or getCompleteSocialShareUrl, and wraps them in a
 * chooser. Every text path goes through getCompleteSocialShareUrl, which appends tracking
 * parameters. sendAnalytics maps a chosen component back to a channel name and reports it through
 * the injected ArticleEvents.
 */
package pridanix.mirum.socialshare;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.utils.DeviceUtils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

  @Inject
  public SocialShareService() {
  }

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  ArticleEvents _articleEvents;

  /**
   * Starts from the content's sharing URL, treating null as empty, and appends parameters only
   * when the URL contains the matched path fragment; any other URL is returned unchanged.
   * Parameters are always joined with '&'. Example: base "…/ssp?id=1", version href "v2" and
   * method "Twitter" give "…/ssp?id=1&viewRef=v2&channel=Twitter".
   */
  public String getCompleteSocialShareUrl(ContentElement content, CollectionElement collectionElement, String shareMethod) {
    String completeSocialShareUrl = content.getSocialSharingUrl();

    if (completeSocialShareUrl == null) {
      completeSocialShareUrl = "";
    }

    // See if the url is part of Adobe.com:
    if (completeSocialShareUrl.contains("adobe.com/ssp")) {
      // See if there's a viewRef:
      String collectionQueryParam = collectionElement.getCollection().getLatestVersionHref();

      // A sideloaded collection drops the viewRef even when a version href exists.
      if (collectionElement.getCollection().isSideloaded()) {
        collectionQueryParam = null;
      }

      if (collectionQueryParam != null) {
        completeSocialShareUrl += "&viewRef=" + collectionQueryParam;
      }

      if (shareMethod != null && !shareMethod.isEmpty()) {
        completeSocialShareUrl += "&channel=" + shareMethod;
      }
    }

    return completeSocialShareUrl;
  }

  public String getGenericText(ContentElement content, CollectionElement collectionElement, String shareMethod) {
    // Gives the title, one space, then the tracked URL, with shareMethod used as the channel
    // parameter.
    return content.getTitle() + " " + getCompleteSocialShareUrl(content, collectionElement, shareMethod);
  }

  public String getFacebookText(ContentElement content, CollectionElement collectionElement) {
    // Facebook only wants the URL:
    return getCompleteSocialShareUrl(content, collectionElement, "Facebook");
  }

  /**
   * Keeps the title when it has 116 characters or fewer. A longer title falls back to the short
   * title, which is itself cut to 115 characters plus an ellipsis if it is over 116. Example: a
   * 130-character title with an empty short title yields its first 115 characters and "…", 116 in
   * all; with a 60-character short title, that short title is used whole. The URL follows after
   * one space.
   */
  public String getTwitterText(ContentElement content, CollectionElement collectionElement) {
    String twitterTextString = content.getTitle();
    String abbreviatedTitleString = content.getShortTitle();

    if (twitterTextString.length() > 116) {
      if (abbreviatedTitleString.isEmpty()) {
        twitterTextString = twitterTextString.substring(0, 115) + "\u2026"; // 0 to 114 equals 115 characters
      } else {
        if (abbreviatedTitleString.length() > 116) {
          twitterTextString = abbreviatedTitleString.substring(0, 115) + "\u2026";
        } else {
          twitterTextString = abbreviatedTitleString;
        }
      }
    }

    return twitterTextString + " " + getCompleteSocialShareUrl(content, collectionElement, "Twitter");
  }

  public String getEmailSubject(ContentElement content) {
    return content.getTitle();
  }

  /**
   * Prefers the body of an Article. Otherwise, or if that body is null, it falls back to the
   * abstract, then the short abstract, then an empty string, so the result is never null.
   */
  public String getArticleText(ContentElement content) {
    String articleText = null;

    if (content instanceof Article) {
      Article article = (Article) content;
      articleText = article.getArticleText();
    }

    if (articleText == null) {
      if (content.getAbstract() != null) {
        articleText = content.getAbstract();
      } else if (content.getShortAbstract() != null) {
        articleText = content.getShortAbstract();
      } else {
        articleText = "";
      }
    }

    return articleText;
  }

  /**
   * Returns "unknown" without reporting when either argument, or either part of the component
   * name, is null. Otherwise it maps known package names to channel labels, with one package split
   * further by class name, and reports the label. Any other package is reported under its raw
   * package name.
   */
  public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {
    String shareMethod = "unknown";

    if (componentName == null || collectionElement == null) {
      return shareMethod;
    }

    // To preserve the original analytics channels, the
    // componentName.className is taken into account:
    // The string "com.google.android.apps.docs" is from componentName.packageName
    // The string "SendTextToClipboardActivity" is from componentName.className
    String packageName = componentName.getPackageName();
    String className = componentName.getClassName();

    if (packageName == null || className == null) {
      return shareMethod;
    }

    if (packageName.equals("com.facebook.katana")) {
      shareMethod = "Facebook";
    } else if (packageName.equals("com.twitter.android")) {
      shareMethod = "Twitter";
    } else if (packageName.equals("com.pinterest")) {
      shareMethod = "Pinterest";
    } else if (packageName.equals("com.google.android.apps.plus")) {
      shareMethod = "GooglePlus";
    } else if (packageName.equals("com.google.android.gm")) {
      shareMethod = "Mail";
    } else if (packageName.equals("com.google.android.apps.docs")) {
      // A class other than the two listed leaves the label as "unknown", and that label is still
      // reported below.
      if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
        shareMethod = "CopyToPasteboard";
      } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
        shareMethod = "GoogleDrive";
      }
    } else if (packageName.equals("com.tencent.mm")) {
      shareMethod = "WeChat";
    } else if (packageName.equals("com.sina.weibo")) {
      shareMethod =  "Weibo";
    } else if (packageName.equals("com.tencent.WBlog")) {
      shareMethod = "TencentWeibo";
    } else {
      shareMethod = packageName;
    }

    _articleEvents.trackSocialShare(collectionElement, shareMethod);

    return shareMethod;
  }

  /**
   * Builds an HTML body and parses it into styled text. The body holds the title in bold, the
   * article text, a localized read-more link to the tracked URL, a separator, and a localized
   * shared-via line filled with the app label.
   */
  public Spanned getEmailText(ContentElement content, CollectionElement collectionElement, Resources resources) {
    String emailBodyTitle = "<p><b>" + content.getTitle() + "</b></p>";
    String emailBodyText = "<p>" + getArticleText(content) + "</p>";
    String emailBodyLinkUrl = "<p><a href=" + getCompleteSocialShareUrl(content, collectionElement, "Mail") + ">" +
      resources.getString(R.string.read_more) + "</a></p>";
    String emailBodySharedVia = "<p>" + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) +
      "</p>";

    return Html.fromHtml("<br>" +
      emailBodyTitle +
      emailBodyText +
      emailBodyLinkUrl +
      "<p>--</p>" +
      emailBodySharedVia);
  }

  public Intent getShareIntent(Context context, CollectionElement collectionElement, String socialShareReceiverId) {
    PackageManager packageManager = context.getPackageManager();
    Resources resources = context.getResources();
    ContentElement content = collectionElement.getContentElement();

    // Analytics broadcast fired when a chooser target is picked.
    Intent socialAnalyticsIntent = new Intent("social.analytics." + socialShareReceiverId);
    // Limiting the broadcast to this app's package keeps it from reaching other apps that register
    // the same action.
    socialAnalyticsIntent.setPackage(MainApplication.getAppContext().getPackageName());

    PendingIntent socialAnalyticsPendingIntent = PendingIntent.getBroadcast(context, 0, socialAnalyticsIntent, 0);
    IntentSender socialAnalyticsIntentSender = socialAnalyticsPendingIntent.getIntentSender();

    Intent goalIntent = new Intent(Intent.ACTION_SEND);
    goalIntent.setType("text/plain");
    // Only apps that accept text/plain sends are listed. If there are none, the bare send intent
    // is returned with no chooser and no initial intents.
    List<ResolveInfo> availableApps = packageManager.queryIntentActivities(goalIntent, 0);

    Intent shareIntent = goalIntent;

    if (!availableApps.isEmpty()) {

      // A list for all the chooser items:
      List<Intent> chooserExtraIntentsList = new ArrayList<>();

      for (ResolveInfo resolverInfo : availableApps) {
        Boolean favorPackage = false;

        Intent eachIntent = new Intent(Intent.ACTION_SEND);
        eachIntent.setType("text/plain");
        // The default text uses the activity class name as the channel value; the favored packages
        // below overwrite it.
        eachIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(content, collectionElement, resolverInfo.activityInfo.name));

        eachIntent.setPackage(resolverInfo.activityInfo.packageName);

        // Setting the explicit class pins each entry to one activity, so an app with several share
        // activities appears as several entries.
        eachIntent.setClassName(resolverInfo.activityInfo.packageName, resolverInfo.activityInfo.name);

        if (eachIntent.getPackage().equals("com.facebook.katana")) {
          // Facebook is good:
          eachIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(content, collectionElement));

          favorPackage = true;

        } else if (eachIntent.getPackage().equals("com.twitter.android")) {
          // Twitter is good:
          eachIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(content, collectionElement));

          // Any activity of this package whose class name contains "DMActivity" is relabeled, with
          // a fixed English label.
          if (resolverInfo.activityInfo.name.contains("DMActivity")) {
            // This is a direct message to someone, so update the label to say such:
            eachIntent = new LabeledIntent(eachIntent, resolverInfo.activityInfo.packageName, "Direct Message", resolverInfo.icon);
          }

          favorPackage = true;

        } else if (eachIntent.getPackage().equals("com.pinterest")) {
          // Pinterest is good:
          eachIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(content, collectionElement, "Pinterest"));

          favorPackage = true;

        } else if (eachIntent.getPackage().equals("com.google.android.apps.plus")) {
          // Google Plus is good:
          eachIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(content, collectionElement, "GooglePlus"));

          favorPackage = true;

        } else if (eachIntent.getPackage().equals("com.google.android.gm")) {
          // Mail is good:
          eachIntent.setType("text/html");

          // This entry has switched its type to text/html to match the HTML-based body, and it
          // adds a subject line.
          eachIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(content));
          eachIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(content, collectionElement, resources));

          favorPackage = true;

        } else if (eachIntent.getPackage().equals("com.google.android.apps.docs") && resolverInfo.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
          // People love their clipboard!
          eachIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(content, collectionElement, "CopyToPasteboard"));

          favorPackage = true;
        }

        // Add to the front of the line if we're favored:
        if (favorPackage) {
          // Inserting at index 0 puts favored entries first, in the reverse of query order.
          // Example: query order X, F1, Y, F2, with F1 and F2 favored, gives F2, F1, X, Y.
          chooserExtraIntentsList.add(0, eachIntent);
        } else {
          chooserExtraIntentsList.add(eachIntent);
        }
      }

      // The last list entry becomes the chooser's base intent, and the rest go in as initial
      // intents; in the example above, Y is the base and F2, F1 and X are shown first. On API 22
      // and above the sender is passed, so the analytics broadcast fires when a target is
      // selected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        shareIntent = Intent.createChooser(chooserExtraIntentsList.remove(chooserExtraIntentsList.size() - 1), resources.getString(R.string.chooser_title), socialAnalyticsIntentSender);
      } else {
        // Older versions give no selection callback, so the share is reported as "unknown" right
        // away, before the user has picked a target or cancelled.
        shareIntent = Intent.createChooser(chooserExtraIntentsList.remove(chooserExtraIntentsList.size() - 1), resources.getString(R.string.chooser_title));
        // FIXME: We can't get the selectedComponent's class name.
        _articleEvents.trackSocialShare(collectionElement, "unknown");
      }

      // Do the work:
      shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserExtraIntentsList.toArray(new Parcelable[0]));
    }

    return shareIntent;
  }

}
