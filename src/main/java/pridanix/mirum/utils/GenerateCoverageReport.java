package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the code coverage collected so far by an instrumented (JaCoCo) build to coverage.ec in
 * the app's external files folder. Builds without the coverage agent only log that there is none.
 */
public final class GenerateCoverageReport {

    private static final String AGENT_CLASS = "org.jacoco.agent.rt.RT";
    private static final String REPORT_FILE = "coverage.ec";

    private GenerateCoverageReport() {
    }

    public static void write() {
        byte[] data;
        try {
            Object agent = Class.forName(AGENT_CLASS).getMethod("getAgent").invoke(null);
            data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
        } catch (ReflectiveOperationException e) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "No coverage agent in this build: %s", e);
            return;
        }
        File dir = MainApplication.getAppContext().getExternalFilesDir(null);
        File file = new File(dir != null ? dir : MainApplication.getAppContext().getFilesDir(), REPORT_FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Coverage written to %s", file);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Could not write %s", file);
        }
    }
}
