/*
 * Contract for objects that run overlay actions, reporting the outcome through the delegate's done
 * or cancel.
 */
package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.OverlayAction;

public interface IOverlayActionTarget {
	public interface ExecutionDelegate {
		public void done();
		public void cancel();
	}
	
	public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent);
}
