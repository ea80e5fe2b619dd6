package at.solderia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * Splashscreen activity for displaying a splashscreen for a definied
 * amount of time. 
 * 
 * In order to work #Splashscreen needs some metadata like 
 * <p/>
 * 
 * <pre>
 *      
 *      &lt;!-- Splashscreen configuration--&gt;
 *         &lt;meta-data android:value=&quot;@drawable/splashscreen_image&quot; android:name=&quot;splashscreen_imageresoureid&quot;&gt;&lt;/meta-data&gt;
 *   &lt;meta-data android:name=&quot;splashscreen_next_activity&quot; android:value=&quot;your.package.name.MainActivity&quot;&gt;&lt;/meta-data&gt;
 *   &lt;meta-data android:name=&quot;splashscreen_showtime&quot; android:value=&quot;3&quot;&gt;&lt;/meta-data&gt;
 *   
 *   </pre>
 *   
 *   Splashscreen metadata tags:
 *     
 *    splashscreen_imageresoureid - the resource id of your content for the
 *       screen (mandatory!)
 *    splashscreen_next_activity - the full qualified class name of the next activity you want
 *   	to call after the splashscreen was shown.
 *    splashscreen_showtime - Amount of second to show the splashscreen
 *   
 *   As soon as the time is over #Splashscreen will start up the next activity.
 *   All touch and key events anywhere on the screen are also waking up the 
 *   next activity instantly.
 *   
 *   You may use the #SplashscreenCallback interface to implement a callback function which
 *   will get executed as soon as the splashscreen resumes.
 * 
 */
public class Splashscreen extends Activity {

	/**
	 * Set in onCreate. The static nested executor reads them, so they are empty until the first
	 * onCreate runs.
	 */
	private static String TAG = "";
	private static String FIXME_TAG = "";
	private boolean hasLaunched = false;

	int show_time = 3;
	int splashscreen_contentviewid = -1;
	String splashscreen_next_activity;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getPackageName() + " " + Splashscreen.class.getSimpleName();
		FIXME_TAG = TAG + " FIXME";
		Log.d(TAG, "Creating Splashscreen activity.");
		
		//Get Meta data from the defintion of splashscreen
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(),
					PackageManager.GET_META_DATA);
			// The meta-data may sit in the splashscreen's activity element or in the application
			// element. metaData is null when the manifest declares none. The NullPointerException
			// this causes is caught below, and the check after it then fails.
			Bundle bundle = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			if (bundle == null)
				bundle = ai.metaData;

			splashscreen_contentviewid = bundle
					.getInt("splashscreen_imageresoureid");
			// getInt returns 0 for a missing key, which makes the timer below fire at once. A
			// value of 3 gives a 3000 ms delay.
			show_time = bundle.getInt("splashscreen_showtime");
			splashscreen_next_activity = bundle.getString("splashscreen_next_activity");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		if (splashscreen_contentviewid == 0 || splashscreen_next_activity == null || "".equals(splashscreen_next_activity))
			throw new AssertionError(
					"You have to set a meta-data tag in definition of manifest, containing values for splashscreen_contentviewid, splashscreen_next_activity and splashscreen_showtime, e.g. " +
					" <meta-data android:name=\"splashscreen_contentviewid\" android:value=\"@drawable/splashscreen\" />");

		// The title feature has to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(splashscreen_contentviewid);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Execute callback
		SplashscreenCallbackExecutor callback_executor = new SplashscreenCallbackExecutor(
				this);
		// The callback runs on a new background thread on every resume. It must not touch views
		// directly, and it may run more than once.
		Thread callback_thread = new Thread(callback_executor);
		callback_thread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		launch();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		launch();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		new Handler().postDelayed(new Runnable() {

			public void run() {
				launch();
			}

		}, (show_time * 1000));
	}

	private synchronized void launch() {
		// The timer, touch and key events all call launch. The flag lets only the first of them
		// start the next activity.
		if (hasLaunched)
			return;
		hasLaunched = true;

		// Show the next activity as per configuration
		Intent intent;
		try {
			intent = new Intent(getApplicationContext(), Class.forName(splashscreen_next_activity));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Couldn't find " + splashscreen_next_activity + ". " +
					"You have to specify a valid 'splashscreen_next_activity' class in " +
					"the AndroidManifest Splashscreen activity or Application meta-data to user the splashscreen", e);
		}

		startActivity(intent);
		finish();
		// Android applies this transition only when it is called right after startActivity or
		// finish.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Callback executor which is launched as separate thread in order to
	 * execute the method as soon as the splashscreen resumes the activity
	 * stack.
	 * 
	 */
	private static class SplashscreenCallbackExecutor implements Runnable {

		Activity activity;

		public SplashscreenCallbackExecutor(Activity activity) {
			this.activity = activity;
		}

		public void run() {
			Method method = null;

			try {
				// The lookup is by method name on the runtime Application class. Any public
				// on_splashscreen_resume(Activity) is found whether or not SplashscreenCallback is
				// implemented. A missing method is logged only at debug level.
				method = activity.getApplication().getClass()
						.getMethod("on_splashscreen_resume",
								Activity.class);
				Log.d(TAG, "Found on_splashcreen_resume method ");
			} catch (Exception nsme) {
				Log.d(TAG, "Could not obtain on_splashcreen_resum", nsme);
			}

			if (method != null) {
				try {
					// Exceptions thrown by the callback are logged and swallowed.
					method.invoke(activity.getApplication(), activity);
				} catch (Exception e) {
					Log.w(FIXME_TAG, "Failed to execute on_splashscreen_resume", e);
				}
			}

		}

	}

}
