/*
 * Injectable singleton that builds OverlayActionTaskScheduler instances for a given executor.
 */
package pridanix.mirum.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {

	@Inject
	public BindingsFactory() {
		
	}
	
	/**
	 * A maxSimultaneousTasks below 1 makes the scheduler constructor throw
	 * IllegalArgumentException.
	 */
	OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
	}
}
