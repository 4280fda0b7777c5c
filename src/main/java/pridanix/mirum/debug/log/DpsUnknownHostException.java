package pridanix.mirum.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * {@link Throwable} for logging {@link UnknownHostException}s by {@link DpsLog}.
 * Prints only the wrapped exception's stack trace and reports no cause.
 */
class DpsUnknownHostException extends Exception {

	private final UnknownHostException _exception;

	/**
	 * Wraps the given exception.
	 * 
	 * @param exception
	 *            - The {@link UnknownHostException} that occurred.
	 */
	public DpsUnknownHostException(UnknownHostException exception) {
		// The cause is set here, but getCause hides it from chain walkers.
		super(exception);
		_exception = exception;
	}

	@Override
	public void printStackTrace(PrintWriter err) {
		// Prints the wrapped exception's trace in place of the wrapper's own.
		_exception.printStackTrace(err);
	}

	@Override
	public Throwable getCause() {
		return null;
	}
}
