/*
 * Static helpers built on one application context stored by init: package version lookups, a check
 * whether the app's own task is in front, connectivity, a cached user-agent string, heap logging,
 * StrictMode setup and process exit. Call init first. is_active, version and versionCode call
 * assert_context_not_null and throw an AssertionError when the context is missing, while is_online
 * only logs a warning and returns false. The package-private context, TAG and FIX_ME are shared
 * with the other helpers in this package, and init rebuilds both tags from the caller's log tag.
 */
package at.solderia.applicationhelpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public final class App {
	static Context context;
	static String TAG = "ApplicationHelpers";
	static String FIX_ME = TAG + "FIX ME";
	/**
	 * Built on the first useragent call and reused afterwards, so later locale changes do not show
	 * up in it.
	 */
	private static String user_agent = null;

	public static void init(Context application_context, String LOG_TAG) {
		context = application_context;
		TAG = LOG_TAG + " " + App.class.getSimpleName();
		FIX_ME = TAG + " FIXME";
		Log.d(TAG, "Initialized.");
	}

	private App() {
		throw new AssertionError("Uninstantiable utility class");
	}

	/**
	 * Compares the package of the app's launch activity with the package of the base activity in
	 * the first entry of the running task list, which lists the most recent task first; the result
	 * is true only when the two package names match.
	 */
	public static boolean is_active() {
		boolean active = false;
		App.assert_context_not_null();

		// Get package of the launch activity
		PackageManager packageManager = App.context.getPackageManager();
		Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(App.context.getPackageName());
		// The package names are what get compared.
		String main_activity_package_name = launchIntentForPackage.getComponent().getPackageName();
		List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) App.context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);

		// An empty task list leaves the result false.
		if (runningTasks.size() > 0 && runningTasks.get(0) != null) {
			String frontApplicationPackageName = runningTasks.get(0).baseActivity.getPackageName();
			Log.d(TAG, " MainActivity: " + main_activity_package_name + ", TopTask:"
					+ frontApplicationPackageName);
			active = main_activity_package_name.equals(frontApplicationPackageName);
		}
		return active;
	}

	static void assert_context_not_null() {
		if (context == null) {
			throw new AssertionError("Context may not be null, call App.init() before usage.");
		}
	}

	public static String version() {
		App.assert_context_not_null();
		String versionName = "";

		PackageInfo pInfo;
		try {
			pInfo = App.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// this should not happen
			Log.d(TAG, "Packagename not found. ", e);
		}
		return versionName;
	}

	public static int versionCode() {
		App.assert_context_not_null();
		// -1 is what callers get when the package lookup fails.
		int versionCode = -1;

		PackageInfo pInfo;
		try {
			pInfo = App.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// this should not happen
			Log.d(TAG, "Packagename not found. ", e);
		}
		return versionCode;
	}

	/**
	 * Logs a Base64-encoded SHA-1 digest of each signing certificate, one line per signature;
	 * unlike the other lookups here, failures are thrown to the caller rather than logged.
	 */
	public static void print_key_hash() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
		String package_name = App.context.getPackageName();
		PackageInfo info = App.context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_SIGNATURES);

		for (Signature signature : info.signatures) {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signature.toByteArray());
			Log.d(TAG + "KeyHash ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		}
	}

	public static String useragent() {
		if (user_agent == null) {
			// Label and version are joined directly, then brand, device, codename, release and
			// locale follow in parentheses, e.g. "Notes1.2 (brand device; Android REL 4.4;
			// en_US)".
			user_agent = context.getApplicationInfo().loadLabel(context.getPackageManager()) + version() + " (" + Build.BRAND + " " + Build.DEVICE + "; "
					+ "Android " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + "; "
					+ Locale.getDefault() + ")";
		}
		return user_agent;
	}

	public static void log_heap(Class<?> clazz) {
		// Byte counts are divided by 1048576 (1024 * 1024) to give megabytes, so 3145728 bytes
		// formats as 3.00.
		Double allocated = (double) Debug.getNativeHeapAllocatedSize() / 1048576;
		Double available = (double) Debug.getNativeHeapSize() / 1048576;
		Double free = (double) Debug.getNativeHeapFreeSize() / 1048576;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d(TAG, "=================================");
		Log.d(TAG, "heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) ");
		Log.d(TAG, "memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of "
				+ df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB ("
				+ df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");
	}

	public static void exit() {
		Log.d(TAG, "Exiting app.");
		// Ends the current process at once; the activity lifecycle callbacks do not run first.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void enforce_strict_policy_mode() {
		// StrictMode exists from API 9; the test is strictly greater than GINGERBREAD (9), so the
		// policies apply only from API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) { 
			// detectAll with penaltyLog only logs violations, for this thread and for the VM,
			// instead of stopping the app.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
			Log.d(TAG, "Strict mode enabled");
		}
	}

	public static boolean is_online() {
		boolean online = false;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Online only when an active network exists and reports itself connected; a network
			// that is still connecting counts as offline.
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				online = true;
			}
		} else {
			Log.w(FIX_ME, "Context has not been initialized, call App.init first");
		}

		return online;
	}
}
