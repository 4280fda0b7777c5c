/*
 * Answers getDeviceInfo as a Cordova plugin, sending a JSON object whose "class" is "Tablet" or
 * "Phone" according to MainApplication.isTablet().
 */
package pridanix.mirum.extensibility.device;

import pridanix.mirum.MainApplication;
import pridanix.mirum.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the CQM device interface
 */
public class CQMDevice extends CQMCordovaPlugin {

    /**
     * Executes a CQM API Method
     */
    @Override
    public boolean execute (
            String              action,
            JSONArray           args,
            CallbackContext     callbackContext)
            throws JSONException
    {
         boolean executed = true;

        if ("getDeviceInfo".equals(action)) {

            JSONObject json = new JSONObject();

            json.put("class",MainApplication.isTablet() ? "Tablet" : "Phone");

            callbackContext.success(json);
        } else {
            // Any other action returns false without calling back and without logging.
            executed = false;
        }

        return executed;
    }

}
