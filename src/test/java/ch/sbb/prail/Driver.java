package ch.sbb.prail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
