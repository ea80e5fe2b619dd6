package ch.sbb.prail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backendstub.BackendServer;

/**
 * Drives the app under Robolectric as a user would: starts it from its launcher intent, follows
 * each activity it starts and lets the main thread and the background work run. The replacement
 * backend is started once per JVM, before any backend class reads its base URL.
 */
public final class Driver {

	public static final BackendServer SERVER = BackendServer.start();

	static {
		System.setProperty("prail.server", SERVER.url());
	}

	private Driver() {
	}

	/**
	 * Forgets the preferences that earlier tests in this JVM left behind: Preferences keeps the
	 * SharedPreferences of the first test's application in a static field.
	 */
	public static void fresh() {
		clearPreferences();
		Preferences.set_do_not_show_startup_dialog_again();
	}

	/** Empties the app's preferences, as on a new install. */
	public static void clearPreferences() {
		try {
			java.lang.reflect.Field field = Preferences.class.getDeclaredField("prefs");
			field.setAccessible(true);
			((SharedPreferences) field.get(null)).edit().clear().commit();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs the seed user in through the login screen and returns when the screen has closed. */
	public static void logIn() {
		Activity login = start(ch.sbb.prail.login.LoginActivity.create(RuntimeEnvironment.getApplication()));
		type(login, ch.sbb.prail.R.id.email, "test@example.com");
		type(login, ch.sbb.prail.R.id.password, "secret12");
		login.findViewById(ch.sbb.prail.R.id.login).performClick();
		waitUntil(() -> login.isFinishing() || dialog() != null && dialog().isShowing());
		if (!login.isFinishing()) {
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
	}

	/** Types the text into the field with the id. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The dialog shown last, or null. */
	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog shown last, or null. */
	public static String dialogMessage() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Starts the app as the launcher does. */
	public static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity the intent names. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The activity started last, started in its turn as it comes to the top, or null when none was
	 * started since the last call.
	 */
	public static Activity next(Activity from) {
		Intent last = null;
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
			last = intent;
		}
		return last == null ? null : start(last);
	}

	/** Runs the main thread's due tasks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main thread, as a timer waits. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main thread until the condition holds, while background work goes on; fails after 10 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
