/*
 * Sets the text of views in the currently resumed activity from other threads. init creates one
 * Handler on the main looper and, on API 14 and above, lifecycle callbacks that register each
 * activity as it resumes and clear the reference when it pauses; on older platforms callers call
 * register themselves. set_text packs the view id and text into a SET_TEXT message, send_message
 * hands it to the registered activity's runOnUiThread, and the handler finds the view by id and
 * sets its text. init must run first, on the main thread, with a non-null application.
 */
package at.solderia.android.viewupdater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;

import java.lang.ref.WeakReference;

public final class VU {

	/**
	 * Message.what code for text updates; the handler's switch has no other case.
	 */
	private static final int SET_TEXT = 0;
	private static Handler mail_man;
	/**
	 * Weak so a registered activity can still be collected; each register call replaces it.
	 */
	private static WeakReference<Activity> a_ref;
	
	@SuppressLint("NewApi")
	public static void init(Application application) {
		if (application == null) {
			throw new AssertionError("Appliction may not be null");
		}
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new AssertionError("should be only called on the main thread");
		}
		
		// Repeated init calls do nothing, so the lifecycle callbacks are registered only once.
		if (mail_man == null) {
			mail_man = new Handler(Looper.getMainLooper()) {
				@Override public void handleMessage(Message msg) {		    
					if (msg == null) {
						Log.w(L.FIX_ME(this), "Message was null");
					}
					if (a_ref.get() == null) {
						Log.w(L.FIX_ME(this), "Activity was null");
					} else {
						Activity a = a_ref.get();
						View widget = a.findViewById(msg.arg1);
						if (widget == null) {
							Log.w(L.FIX_ME(this),
									"Widget " + msg.arg1 + " was not found in "
											+ a.getClass().getSimpleName());
						} else {
	
							switch (msg.what) {
							case VU.SET_TEXT:
								if (!(widget instanceof TextView)) {
									Log.w(L.FIX_ME(this), "Widget "
											+ msg.arg1 + " has wrong class "
											+ widget.getClass().getSimpleName());
									return;
								}
								((TextView) widget).setText(""+msg.obj);
								break;
							}
	
							((TextView) a_ref.get().findViewById(msg.arg1)).setText((String)msg.obj);
						}
					}
				}// handle msg
			};// Handler
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				application.registerActivityLifecycleCallbacks(
						new Application.ActivityLifecycleCallbacks() {
							
					@Override public void onActivityStopped(Activity activity) {}
					@Override public void onActivityStarted(Activity activity) {}
					@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
					@Override public void onActivityResumed(Activity activity) { register(activity); }
					@Override public void onActivityPaused(Activity activity) {	a_ref.clear(); }
					@Override public void onActivityDestroyed(Activity activity) {}
					@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
				});
			}
		}//if mail_man
	}
	
	public static void register(Activity a) {
		if (a != null) {
			a_ref = new WeakReference<Activity>(a);
			Log.d("ViewUpdater", a.getClass().getSimpleName()+" registered.");
		}
	}
	
	private static void send_message(final Message message) {
		// Updates are silently dropped while no activity is registered or after it was collected.
		// Read once, so a pause clearing the reference on the main thread cannot null it after
		// the check.
		Activity a = a_ref == null ? null : a_ref.get();
		if (a == null || message == null) {
			return;
		}
		// dispatchMessage calls handleMessage directly, skipping the handler's queue;
		// runOnUiThread makes that call happen on the UI thread.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mail_man.dispatchMessage(message);
			}
		});
	}
	
	public static void set_text(int view_id, String text) {
		// Null text becomes an empty string, so the view is cleared.
		if (text == null) {
			text = "";
		}
		
		Message text_msg = new Message();
		text_msg.what = SET_TEXT;
		text_msg.arg1 = view_id;
		text_msg.obj = text;
		send_message(text_msg);
	}
}
