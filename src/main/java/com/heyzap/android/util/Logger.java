package com.heyzap.android.util;

import android.util.Log;

/**
 * Nothing is written unless Utils.isDev(). Output goes to tag "Heyzap" at debug level.
 */
public class Logger {
	public static void debug(Object classInstance) {
		// for logging output during development
		if (!Utils.isDev()) return;

		if (classInstance != null) {
			debug(classInstance.toString()); 
		} else {
			debug("NULL"); 
		}
	}

	public static void debug(String msg) {
		// for logging output during development
		if (!Utils.isDev()) return;

		if (msg != null) {
			Log.d("Heyzap", msg);
		} else {
			// A null message is logged as the literal "NULL".
			debug("NULL");
		}
	}

	// alias for Logger.debug
	public static void log(Object object) {
		Logger.debug(object);
	}

	public static void log(String string) {
		Logger.debug(string);
	}

	/**
	 * Joins the values with ", " using String.valueOf, so log("map", null) prints "map, null". A
	 * single String argument goes to log(String) instead.
	 */
	public static void log(Object ...objects) {
		// for logging output during development
		if (!Utils.isDev()) return;

		StringBuilder builder = new StringBuilder();

		for(int i=0;i<objects.length;i++){
			builder.append(String.valueOf(objects[i]));
			if(i+1 < objects.length){
				builder.append(", ");
			}
		}

		Logger.log(builder.toString());
	}

	public static void trace() {
		trace("");
	}

	public static void trace(Object msg) {
		// for logging output during development
		if (!Utils.isDev()) return;

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Stack Trace: %s\n", String.valueOf(msg)));

		// The exception is only created to capture the current stack. It is never thrown.
		StackTraceElement trace[] = new RuntimeException().getStackTrace();

		// skip the first entry, which is this function itself.
		for(int i=1; i<trace.length;i++) {
			StackTraceElement el = trace[i];
			sb.append(String.format("\t%s:%d in %s.%s\n", el.getFileName(), el.getLineNumber(), el.getClassName(), el.getMethodName()));
		}
		Logger.log(sb.toString());
	}
}
