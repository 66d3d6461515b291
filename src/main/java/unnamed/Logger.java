/*
 * Writes debug, warning and error messages to the Android log; debug messages go through
 * printLong, which logs text of up to 4000 characters line by line and longer text in
 * 200-character pieces.
 */
package unnamed;

import android.util.Log;

public class Logger {

	public static void debug(String message) {
		printLong("PictureApp", message);
	}

	// Split long messages into multiple logs
	public static void printLong(String tag, String message) {
		if (message == null) message = "null";
		int MAX_LOG_SIZE = 200;
		if (message.length() > 4000) {
			MAX_LOG_SIZE = 200;
		} else {
			MAX_LOG_SIZE = -1;
		}

		if (MAX_LOG_SIZE == -1) {
			// Log line by line
			int lastCharCount = 0;
			int nextCount = 0;
			while (nextCount < message.length()) {
				// Each search starts after the previous newline, so every piece after the first
				// begins with its newline character, and the text after the last newline is logged
				// after the loop.
				nextCount = message.indexOf("\n", lastCharCount + 1);
				if (nextCount == -1) {
					break;
				}
				Log.d(tag, message.substring(lastCharCount, nextCount));
				lastCharCount = nextCount;
			}
			Log.d(tag, message.substring(lastCharCount, message.length()));
			return;
		}
		if (message.length() < MAX_LOG_SIZE) {
			Log.d(tag, message);
			return;
		}
		int i;
		for (i=0; i + MAX_LOG_SIZE <= message.length(); i += MAX_LOG_SIZE) {
			Log.d(tag, message.substring(i, i + MAX_LOG_SIZE));
		}
		Log.d(tag, message.substring(i));
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
