package pridanix.mirum.preflightview;

import pridanix.mirum.collectionview.CollectionActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Handles changing Activities programmatically in Preflight.
 */
public class PreflightNavigator {

    /**
     * Options may be empty; the target is then just started on top and the current activity stays.
     */
    private static void launchActivity(Activity currentActivity, Class<?> activityClass, PreflightNavigator.NavigationDetails... navigationOptions) {
        Context context = currentActivity.getApplicationContext();
        // The intent is built with the application context but started from the current activity.
        Intent intent = new Intent(context, activityClass);

        List<NavigationDetails> navigationOptionsList = Arrays.asList(navigationOptions);


        if (navigationOptionsList.contains(NavigationDetails.CLEAR_TOP)) {
            // clear the back stack in case launched task contains some preflight activities
            // any existing back stack preflight activities will be removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (navigationOptionsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // launch the chosen activity and finish the current one
        // if the method call specifies so
        currentActivity.startActivity(intent);

        if (navigationOptionsList.contains(NavigationDetails.FINISH) || navigationOptionsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // finishAndRemoveTask exists only from Lollipop on; below that this falls back to
            // finish. If both FINISH and FINISH_AND_REMOVE_TASK are passed, removing the task
            // wins.
            if (navigationOptionsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    /*
     * Go to the Login screen.
     */
    public static void goToLoginActivity(Activity currentActivity) {
        launchActivity(currentActivity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    /*
     * Go to the Drawer screen.
     */
    public static void goToDrawerActivity(Activity currentActivity) {
        if (currentActivity instanceof CollectionActivity) {
            // goToCollectionActivity starts CollectionActivity with NEW_TASK, so leaving it from
            // there also removes that task.
            launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
        } else {
            launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    /*
     * Go to the Profile screen.
     */
    public static void goToProfileActivity(Activity currentActivity) {
        launchActivity(currentActivity, PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(Activity currentActivity) {
        // No finish option is passed, so the calling preflight activity stays in its back stack.
        launchActivity(currentActivity, CollectionActivity.class, NavigationDetails.NEW_TASK);
    }

    public enum NavigationDetails {
        FINISH, FINISH_AND_REMOVE_TASK, CLEAR_TOP, NEW_TASK
    }

}
