/*
 * Collects device and app facts for the viewer: device names, display density and image scale,
 * screen size and orientation, package version and label, memory limits, system bar sizes and
 * accessibility state. Most methods read platform services through MainApplication's application
 * context. The orientation methods form a chain: setOrientation prefers an intent extra, then the
 * preflight preference, then the phone or tablet app setting. Each path ends in
 * setRequestedOrientation, which posts the request to the UI thread and reports whether a rotation
 * is expected. Because the class is a singleton, the remembered initial orientation is shared by
 * every caller.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.SupportedOrientations;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.enums.Orientation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
    @Inject
    Resources _resources;

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Each constant holds a memory ceiling in megabytes; HIGH uses Integer.MAX_VALUE, so it has no
     * practical upper bound.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(final int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    private MemoryProfile _memoryProfile = null;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    // initial orientation for the activity. When set this value is used when the activity is launched.
    SupportedOrientations _initialOrientation = null;

    /**
     * Scale factors returned by getImageSizePercent; they are public, static and not final.
     */
    public static float IMAGE_FULL_SIZE = 1.00f;
    public static float IMAGE_70_SIZE = 0.70f;
    public static float IMAGE_50_SIZE = 0.50f;

    @Inject
    public DeviceUtils() {
    }

    /**
     * Both parts are lowercased with Locale.US so the prefix test does not depend on the device
     * locale. The manufacturer is left out when the model already begins with it: "Abc" with "ABC
     * X1" gives "abc x1", while "Abc" with "X1" gives "abc x1" too.
     */
    public String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        final String model = Build.MODEL.toLowerCase(Locale.US);
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Only the first letter of each part is capitalized, and the prefix test is case-sensitive
     * after that. An empty model returns just the manufacturer. An empty manufacturer returns just
     * the model.
     */
    public String getDeviceReadableName() {
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String modelName = getCapitalizedString(Build.MODEL).trim();
        if (modelName.isEmpty()) {
            return manufacturer;
        }
        return !manufacturer.isEmpty() && !modelName.startsWith(manufacturer) ? manufacturer + " " + modelName : modelName;
    }

    /**
     * A null input becomes an empty string. Only the first character is upper-cased; the rest is
     * left as it was.
     */
    private String getCapitalizedString(String s) {
        if (s == null) {
            s = "";
        } else if (!s.isEmpty()) {
            char first = s.charAt(0);
            s = Character.toUpperCase(first) + s.substring(1);
        }
        return s;
    }

    public float getDeviceDensity() {
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * A missing (null) setting counts as off, because Boolean.TRUE.equals is false for null. When
     * the setting is on, the scale falls with screen density: 240 dpi gives 1.0, 320 dpi gives
     * 0.70 and 480 dpi gives 0.50.
     */
    public float getImageSizePercent() {
        float imgScale = IMAGE_FULL_SIZE;
        Boolean enable = _settingsService.getBoolean("EnableImageSizeOptimization");

        if (Boolean.TRUE.equals(enable)) {
            // imgScale briefly holds the density in dpi before it is replaced by one of the three
            // factors.
            imgScale = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            if (imgScale <= 280) {
                imgScale = IMAGE_FULL_SIZE;
            } else if (imgScale <= 360) {
                imgScale = IMAGE_70_SIZE;
            } else {
                imgScale = IMAGE_50_SIZE;
            }
        }

        return imgScale;
    }

    /**
     * Determine the current device orientation
     *
     * @return the {@link Orientation}
     */
    public Orientation getCurrentOrientation() {
        // A square screen counts as portrait, because only a strictly greater width gives
        // LANDSCAPE.
        final Dimension usableScreenSize = getUsableScreenDimensions();
        return usableScreenSize.width > usableScreenSize.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * When checkManifest is true and the manifest fixes an orientation for the activity, the
     * method returns false without requesting anything. A failed lookup is logged and treated as
     * unspecified. The current orientation is measured before the request is posted. The result is
     * true only for landscape requested while in portrait, or portrait requested while in
     * landscape, so BOTH always yields false.
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientation, boolean checkManifest) {
        if (checkManifest) {
            try {
                final ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                if (activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        // need the current orientation to compare against the determined requested orientation
        // to know whether the activity has to rotate or not
        final Orientation currentOrientation = getCurrentOrientation();
        final int requestedOrientation;
        // Each supported value maps to a USER_* code, so the user's rotation setting is still
        // respected within the chosen axis. Any other value throws.
        switch (orientation) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;

            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;

            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + orientation);  // should never happen
        }

        // The weak reference lets the activity be collected before the posted task runs; in that
        // case the task does nothing.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // A final copy is needed so the anonymous Runnable can capture the chosen code.
        final int orientationCode = requestedOrientation;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity strongActivity = activityRef.get();
                if (strongActivity != null) {
                    strongActivity.setRequestedOrientation(orientationCode);
                }
            }
        });

        DpsLog.d(DpsLogCategory.ACTIVITY, "Activity needs to rotate and recreate. currentOrientation:%s, requestedOrientation:%d", currentOrientation, requestedOrientation);

        // Do we need to rotate, or not?
        return (orientationCode == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT) ||
                (orientationCode == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE);
    }

    /**
     * Set viewer device orientation from application settings
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String requestedOrientationValue;

        // Get the screen orientation from the configuration settings.
        if (MainApplication.isTablet()) {
            // The key depends on the device class. Any value other than Orientation.LANDSCAPE's
            // string form (compared ignoring case), including null, leads to portrait.
            requestedOrientationValue = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            requestedOrientationValue = _settingsService.getString("ScreenOrientation/Phone");
        }

        // The manifest is not checked here, so the setting overrides an unspecified manifest
        // orientation.
        return Orientation.LANDSCAPE.toString().equalsIgnoreCase(requestedOrientationValue) ?
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false) :
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
    }

    /**
     * Set viewer device orientation from application settings and preflight
     */
    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        // The preference is read first but used only in preflight mode. A missing or unrecognized
        // value falls back to the app settings.
        final String orientation = _preferencesService.getString("PreflightOrientation");
        if (!MainApplication.isPreflight()) {
            return setOrientationFromAppSettings(activity);
        } else if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
            return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
        } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
            return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
        } else {
            return setOrientationFromAppSettings(activity);
        }
    }

    /**
     * This method checks for initial orientation to be specified when launching
     * Otherwise follows a chain of settings from looking at the preflight orientation then the application settings
     * to determine the device orientation
     * returns true if the activity needs to rotate else false
     */
    public boolean setOrientation(Activity activity) {
        // Determine if an initial orientation was passed in.
        final Bundle extras = activity.getIntent().getExtras();

        // An extra whose value is neither landscape nor portrait leaves _initialOrientation
        // unchanged. This method never clears it, so an orientation set by an earlier launch still
        // applies when a later intent has no extra.
        if (null != extras && extras.containsKey("initialOrientation")) {
            // The cast throws ClassCastException if the extra is not a String.
            final String orientation = (String) extras.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
                _initialOrientation = SupportedOrientations.LANDSCAPE_ONLY;
            } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
                _initialOrientation = SupportedOrientations.PORTRAIT_ONLY;
            }
        }

        if (null != _initialOrientation) {
            return setRequestedOrientation(activity, _initialOrientation, false);
        } else {
            return setOrientationFromPreflightOrientationThenAppSettings(activity);
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getMarketingVersion() {
        String marketingVersion = "";
        try {
            final PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
            marketingVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return marketingVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * The label comes from the PackageManager for this app's own package. An empty string is
     * returned if the lookup fails.
     */
    public String getApplicationLabel() {
        String applicationLabel = "";
        try {
            final PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            applicationLabel = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }
        return applicationLabel;
    }

    public String getClientVersion() {
        return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
    }

    /**
     * Width and height come from the default display's DisplayMetrics, so they swap when the
     * device rotates. getCurrentOrientation relies on this.
     */
    public Dimension getUsableScreenDimensions() {
        final WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        return new Dimension(width, height);
    }

    /**
     * The result is the smaller of the heap limit and the large memory class, in megabytes, and
     * never below zero. A heap limit of 268435456 bytes gives 256 MB; with a large class of 512
     * the result is 256.
     */
    public int getMaxMemory() {
        final Runtime rt = Runtime.getRuntime();
        final int maxPossibleMemoryMB = (int) (rt.maxMemory() / 1024 / 1024);
        final ActivityManager am = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final int systemLargeMemoryClass = am.getLargeMemoryClass();
        return Math.max(0, Math.min(systemLargeMemoryClass, maxPossibleMemoryMB));
    }

    /**
     * Returns the bytes currently used by the Java heap (allocated minus free). The unit is bytes,
     * not the megabytes that getMaxMemory uses.
     */
    public int getCurrentMemoryUsage() {
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        return (int) usedMemory;
    }

    /**
     * The primary user is the one whose serial number is 0. A missing UserManager, or an API level
     * below 17, is treated as the primary user.
     */
    @TargetApi(17)
    public boolean isPrimaryUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);

            return userManager == null || userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0;
        } else {
            return true;
        }
    }

    public String getEnv(final String key) {
        return System.getenv(key);
    }

    /**
     * A soft navigation bar is inferred from the absence of a hardware home key.
     */
    public boolean hasSoftNavigationBar() {
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !hasHomeKey;
    }

    /**
     * Returns 0 when there is no soft bar, and also when the framework has no resource by that
     * name.
     */
    public int getSoftNavigationBarHeight() {
        return !hasSoftNavigationBar() ? 0 : getResourceDimension("navigation_bar_height");
    }

    public int getSoftNavigationBarWidth() {
        return !hasSoftNavigationBar() ? 0 : getResourceDimension("navigation_bar_width");
    }

    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    /**
     * Looks up a framework dimension by name in the "android" package. An identifier of 0 means
     * not found, which gives 0 pixels.
     */
    private int getResourceDimension(final String resourceName) {
        final Resources resources = MainApplication.getAppContext().getResources();
        final int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Resolves actionBarSize from the activity's theme, with 0 if the theme does not define it.
     * The TypedArray is recycled after the read and must not be used afterwards.
     */
    public int getActionBarHeight(Activity activity) {
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * Requires both a soft navigation bar and API 19 (KITKAT) or newer.
     */
    public boolean isImmersiveModeEnabled() {
        return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Both accessibility and touch exploration must be on for this to return true.
     */
    public boolean isTalkbackEnabled() {
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }
}
