/*
 * Stand-in for the Apptentive SDK's Log: writes to android.util.Log.
 */
package com.apptentive.android.sdk;

public final class Log {
	private Log() {
	}

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}
}
