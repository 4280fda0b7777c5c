/*
 * Maps web view requests for Cordova scripts to their paths in the app's assets. On first use, a
 * static list shared by all instances is filled once. It starts with cordova.js and
 * cordova_plugins.js, then adds every "file" entry read line by line from the bundled
 * www/cordova_plugins.js.
 */
package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor {
    private static List<String> _pluginJSList = new ArrayList<>();
    private static final Pattern _fileEntryPattern = Pattern.compile("\"file\": ");
    private static final Matcher _fileEntryMatcher = _fileEntryPattern.matcher("");
    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {
    }

    /**
     * Returns the asset path for the first list entry that the request ends with, or null when
     * none does; for example, a request ending in /cordova.js gives www/cordova.js.
     */
    public String getPluginJSAssetPath(String request) {
        initialize();
        for (String pluginJS : _pluginJSList) {
            if (request.endsWith(pluginJS)) {
                return "www/" + pluginJS;
            }
        }
        return null;
    }

    private synchronized void initialize() {
        // getAndSet flips the flag before reading, so a failed read is not retried; the list then
        // keeps the two default names plus any entries read before the failure.
        if (!_initialized.getAndSet(true)) {
            InputStream is = null;
            try {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");
                is = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null) {
                        _fileEntryMatcher.reset(line);
                        if (_fileEntryMatcher.find()) {
                            // Skips the opening quote after the match and drops the last two
                            // characters; for the line "file": "plugins/a/b.js", this yields
                            // plugins/a/b.js.
                            String jsFile = line.substring(_fileEntryMatcher.end() + 1, line.length() - 2);
                            _pluginJSList.add(jsFile);
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioException) {
                        DpsLog.e(DpsLogCategory.PLUGIN, ioException, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }
}
