package pridanix.mirum.debug.log;

import pridanix.mirum.MainApplication;
import pridanix.mirum.model.Entity;

import android.util.Log;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Wrapper around {@link Log} to allow easy filtering of log calls.
 */
public final class DpsLog {
	
	/**
	 * Debug calls check the category but emit nothing; the format string is never formatted, so
	 * arguments cost only the varargs array.
	 */
	public static void d(final DpsLogCategory category,
			final Throwable throwable, final String formatString,
			final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Debug level log call; produces no output.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void d(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Debug level log call; produces no output.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed.
	 */
	public static void d(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
		}
	}

	/**
	 * Outputs an Error level log message.
	 * 
	 * @param category
	 *            - The {@link DpsLogCategory} used to tag the message.
	 * @param throwable
	 *            - The throwable to log with the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void e(final DpsLogCategory category,
			final Throwable throwable, final String formatString,
			final Object... formatStringArgs) {
		if (category.isEnabled()) {
			// Log hides stack traces whose cause chain holds an UnknownHostException. The wrapper
			// is not one and reports no cause, so the trace still reaches the log.
			if (throwable instanceof UnknownHostException) {
				Log.e(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.e(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						throwable);
			}
		}
	}

	/**
	 * Outputs an Error level log message.
	 * 
	 * @param category
	 *            - The {@link DpsLogCategory} used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void e(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.e(category.getTag(),
					createFormattedString(formatString, formatStringArgs));
		}
	}

	/**
	 * Outputs a Error level log message.
	 * 
	 * @param category
	 *            - The {@link DpsLogCategory} used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed.
	 */
	public static void e(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				// Empty message, since only the throwable is logged.
				Log.e(category.getTag(), "", new DpsUnknownHostException(
						(UnknownHostException) throwable));
			} else {
				Log.e(category.getTag(), "", throwable);
			}
		}
	}

	/**
	 * Outputs an Info level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void i(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.i(category.getTag(),
					createFormattedString(formatString, formatStringArgs));
		}
	}

	/**
	 * Verbose level log call; produces no output.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void v(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		// Verbose calls produce no output even for enabled categories.
		if (category.isEnabled()) {

		}
	}

	/**
	 * Outputs a Warning level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed to the log with the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void w(final DpsLogCategory category,
			final Throwable throwable, final String formatString,
			final Object... formatStringArgs) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.w(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.w(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						throwable);
			}
		}
	}

	/**
	 * Outputs a Warning level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void w(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.w(category.getTag(),
					createFormattedString(formatString, formatStringArgs));
		}
	}

	/**
	 * Outputs a Warning level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed to the log with the message.
	 */
	public static void w(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				// Uses the tag-and-throwable overload; no message is written.
				Log.w(category.getTag(), new DpsUnknownHostException(
						(UnknownHostException) throwable));
			} else {
				Log.w(category.getTag(), throwable);
			}
		}
	}

	/**
	 * Outputs a What-a-Terrible-Failure level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed to the log.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void wtf(final DpsLogCategory category,
			final Throwable throwable, final String formatString,
			final Object... formatStringArgs) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.wtf(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						new DpsUnknownHostException((UnknownHostException) throwable));
			} else {
				Log.wtf(category.getTag(),
						createFormattedString(formatString, formatStringArgs),
						throwable);
			}
		}
	}

	/**
	 * Outputs a What-a-Terrible-Failure level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void wtf(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
			Log.wtf(category.getTag(),
					createFormattedString(formatString, formatStringArgs));
		}
	}

	/**
	 * Outputs a What-a-Terrible-Failure level log message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param throwable
	 *            - The throwable to be printed to the log.
	 */
	public static void wtf(final DpsLogCategory category,
			final Throwable throwable) {
		if (category.isEnabled()) {
			if (throwable instanceof UnknownHostException) {
				Log.wtf(category.getTag(), new DpsUnknownHostException(
						(UnknownHostException) throwable));
			} else {
				Log.wtf(category.getTag(), throwable);
			}
		}
	}

	/**
	 * Outputs a message string to the log and displays a toast containing the
	 * exact same message.
	 * 
	 * @param category
	 *            - The log category used to tag the message.
	 * @param formatString
	 *            - The message to be printed to the log formatted with the
	 *            format arguments.
	 * @param formatStringArgs
	 *            - The message format arguments
	 */
	public static void toast(final DpsLogCategory category,
			final String formatString, final Object... formatStringArgs) {
		// The only method here that tolerates a null category; the others dereference it.
		if (category != null && category.isEnabled()) {
			String stringToLog = null;
			if (formatString != null) {
				stringToLog = createFormattedString(formatString,
						formatStringArgs);
			}

			Log.w(category.getTag(), stringToLog);
			// A toast is shown only when there is a formatted message.
			if (stringToLog != null) {
				// Toast.show needs a thread with a Looper, so callers must be on one.
				Toast.makeText(MainApplication.getAppContext(), stringToLog,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Formats with Locale.US so output does not follow the device locale, e.g. 1.5 stays "1.5" and
	 * does not become "1,5". Any failure, such as a null format or a bad specifier, is caught and
	 * the exception text is logged in its place, so formatting never throws to the caller.
	 */
	private static String createFormattedString(final String formatString,
			final Object... formatStringArgs) {
		String formattedString;
		try {
			formattedString = String.format(Locale.US, formatString,
					formatStringArgs);
		} catch (Exception e) {
			formattedString = e.toString();
		}

		return (formattedString);
	}

	/**
	 * Constructor declared private to prevent accidental instantiation
	 */
	private DpsLog() {
	}

	/**
	 * Falls back to the entity id when the name is null; entity itself must be non-null.
	 */
	public static String getName(final Entity<?> entity) {
		return entity.getName() != null ? entity.getName() : entity
				.getEntityId();
	}

}
