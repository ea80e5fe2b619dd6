/*
 * Stand-in for the Apptentive feedback SDK: there is no feedback service here, so a session's start and stop
 * in an activity are only logged.
 */
package com.apptentive.android.sdk;

import android.app.Activity;

public final class Apptentive {
	private static final String TAG = "Apptentive";

	private Apptentive() {
	}

	public static void onStart(Activity activity) {
		android.util.Log.d(TAG, "Session started in " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity) {
		android.util.Log.d(TAG, "Session stopped in " + activity.getClass().getSimpleName());
	}
}
