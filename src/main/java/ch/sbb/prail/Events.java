package ch.sbb.prail;

import android.util.Log;

import at.solderia.android.loghelpers.L;

/**
 * Tracks analytics events by logging them.
 */
public final class Events
{
	private static final String TAG = L.TAG(Events.class);

	private Events()
	{
		throw new AssertionError("Uninstantiable utility class");
	}

	/**
	 * @param event  name of the event, e.g. "Booking_Success"
	 * @param params name/value pairs, e.g. "message", "timed out"
	 */
	public static void track(String event, String... params)
	{
		StringBuilder line = new StringBuilder(event);
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			line.append(i == 0 ? " " : ", ").append(params[i]).append('=').append(params[i + 1]);
		}
		Log.i(TAG, line.toString());
	}
}
