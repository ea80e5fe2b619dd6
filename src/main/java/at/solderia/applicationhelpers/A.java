/*
 * Launches other apps from a caller's activity: a phone call, an email through a chooser, a
 * plain-text share, a web page and driving directions as a maps web URL. Each method first checks
 * its arguments; if the activity or any string is null, it logs a warning and returns. Otherwise
 * it builds an implicit intent and starts it from that activity. Only call and email catch
 * ActivityNotFoundException: call logs it, and email shows a short toast; for the other methods it
 * reaches the caller.
 */
package at.solderia.applicationhelpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class A {
	/**
	 * Toast text shown when no app can take the email intent.
	 */
	public static final CharSequence NO_EMAIL_CLIENT_ERROR_MESSAGE = "No email clients installed.";
	private static Context context;
	private static String TAG = "ActivityHelpers ";
	private static String FIX_ME = TAG + "FIX ME";

	public static void init(Context application_context, String LOG_TAG) {
		context = application_context;
		Log.d(TAG, "Initialized.");
	}

	/**
	 * ACTION_CALL places the call itself rather than opening the dialer; the number is appended to
	 * the tel: scheme as given, so "0123" becomes tel:0123.
	 */
	public static void call(Activity activity, String number) {
		if (activity == null || number == null) {
			Log.w(FIX_ME, "Tried to call from wrong context(" + activity + ") or url (" + number + ")");
			return;
		}

		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			activity.startActivity(callIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, "Phone activity not found", ex);
		}
	}

	public static void email(Activity activity, String email, String subject, String content) {
		if (activity == null || subject == null || content == null || email == null) {
			Log.w(FIX_ME, "Tried to share from wrong context(" + activity + ") or subject (" + subject + ") or  content ("
					+ content + ") or email (" + email + ")");
			return;
		}

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		try {
			// The chooser lets the user pick among the email apps, under a fixed title.
			activity.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			android.widget.Toast.makeText(activity, NO_EMAIL_CLIENT_ERROR_MESSAGE, android.widget.Toast.LENGTH_SHORT)
					.show();
		}

	}

	public static void share(Activity activity, String subject, String content) {
		if (activity == null || subject == null || content == null) {
			Log.w(FIX_ME, "Tried to share from wrong context(" + activity + ") or subject (" + subject + ") or  content ("
					+ content + ")");
			return;
		}

		Intent share_it_intent = new Intent(android.content.Intent.ACTION_SEND);
		share_it_intent.setType("text/plain");
		share_it_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		share_it_intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		activity.startActivity(share_it_intent);
	}

	public static void open_homepage(Activity activity, String url) {
		if (activity == null || url == null) {
			Log.w(FIX_ME, "Tried to open_homepage from wrong context(" + activity + ") or url (" + url + ")");
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
	}

	public static void open_route(Activity activity, String src_lat, String src_lng, String dst_lat, String dst_lng) {
		if (activity == null || src_lat == null || src_lng == null || dst_lng == null || dst_lat == null) {

			Log.w(FIX_ME, "Tried to open_route from wrong context(" + activity + ") or coordinates (" + src_lat + ","
					+ src_lng + "," + dst_lat + "," + dst_lng + ")");
			return;
		}

		// Coordinates are inserted as given, so 48.2,16.3 to 47.1,15.4 yields
		// saddr=48.2,16.3&daddr=47.1,15.4 followed by dirflg=d.
		final String uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s&dirflg=d",
				src_lat, src_lng, dst_lat, dst_lng);

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri));
		activity.startActivity(intent);
	}
}
