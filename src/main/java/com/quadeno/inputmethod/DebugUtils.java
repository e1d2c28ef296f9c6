/*
 * Logs the current call chain at error level as one line of "method[Class]" entries, innermost
 * first, joined by arrows, with each class shown without its package.
 */
package com.quadeno.inputmethod;

import android.util.Log;

public class DebugUtils {
	public static void logStack(String tag) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace != null && stackTrace.length > 0) {
			StringBuilder builder = new StringBuilder();
			boolean firstTime = true;
			// Starting at index 3 skips the leading frames, which include getStackTrace and
			// logStack itself.
			for (int i = 3; i < stackTrace.length; i++) {
				if (!firstTime) {
					builder.append(" -> ");
				} else {
					firstTime = false;
				}
				StackTraceElement element = stackTrace[i];
				builder.append(element.getMethodName() + "["
						+ element.getClassName().substring(element.getClassName().lastIndexOf('.') + 1) + "]");
			}
			Log.e(tag, builder.toString());
		}
	}
}
