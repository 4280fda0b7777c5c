/*
 * Collects app-wide analytics values under "dps.app.": build type, viewer version, package name,
 * publication id and the app label. They are all read once, in the constructor, from the
 * application context and its package manager.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.ConfigurationUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppMetrics extends AnalyticsMetrics {

    /**
     * Subclass key prefix; getPrefix returns this field, so every key set here begins with it, for
     * example "dps.app.pubId".
     */
    public static String APP_PREFIX = "dps.app.";

    public AppMetrics(String publicationId) {

        Context appContext = MainApplication.getAppContext();

        // Records "Development" when ConfigurationUtils reports a development build, otherwise
        // "Distribution".
        setData("viewerType", (ConfigurationUtils.isDevelopmentBuild(appContext) ? "Development" : "Distribution"));
        setData("viewerVer", MainApplication.getViewerVersion());
        String packageName = appContext.getPackageName();
        PackageManager pm = appContext.getPackageManager();
        setData("pubName", packageName);
        setData("pubId", publicationId);
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            setData("pubTitle", String.valueOf(pm.getApplicationLabel(ai)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }

    @Override
    public String getPrefix() {

        return APP_PREFIX;
    }
}
