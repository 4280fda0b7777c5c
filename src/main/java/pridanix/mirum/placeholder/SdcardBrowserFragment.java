/*
 * A fragment with no content of its own that tells ApplicationStateMonitor when it starts and
 * stops, each time after the superclass handles the lifecycle call.
 */
package pridanix.mirum.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface 
{

	/**
	 * The trace handed in is not stored.
	 */
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	@Override
	public void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
