package at.solderia.android;

import android.app.Activity;

/**
 * 
 * Interface for the Splashscreen feature which basically calls the
 * <code>on_splashscreen_resume</code> callback when the splashscreen
 * resumes. 
 * 
 * In order to make use of the callback your Application class
 * has to implement that. e.g.
 * 
 * <pre>
public class DataModule extends Application implements SplashscreenCallback {

	public void on_splashscreen_resume(Activity splashscreen) {
		// Use the splashscreen for whatever you need: e.g. further loading animation,
		// do some load-time-consuming tasks or prefetch data	
	}
}
	
 </pre>
 *
 * The Splashscreen must be added to the AndroidManifest.xml e.g.
 * 
 * <pre>
 *       &lt;activity android:name=&quot;at.solderia.android.Splashscreen&quot;
                android:label=&quot;@string/app_name&quot;
                android:theme=&quot;@android:style/Theme.NoTitleBar.Fullscreen&quot;
                android:screenOrientation=&quot;portrait&quot;
                &gt;
            &lt;intent-filter&gt;
                &lt;action android:name=&quot;android.intent.action.MAIN&quot; /&gt;
                &lt;category android:name=&quot;android.intent.category.LAUNCHER&quot; /&gt;
            &lt;/intent-filter&gt;
             &lt;meta-data android:value=&quot;@drawable/splashscreen_image&quot; android:name=&quot;splashscreen_imageresoureid&quot;&gt;&lt;/meta-data&gt;
            &lt;meta-data android:name=&quot;splashscreen_next_activity&quot;
                       android:value=&quot;your.package.name.MainActivity&quot;&gt;
            &lt;/meta-data&gt;
            &lt;meta-data android:name=&quot;splashscreen_showtime&quot; android:value=&quot;3&quot;&gt;&lt;/meta-data&gt;
        &lt;/activity&gt;
  </pre>
 * 
 * If you don't have a splashscreen and implement this interface it will never
 * be called.
 * 
 */
public interface SplashscreenCallback {

	//Callback function on resume 
	void on_splashscreen_resume(Activity splashscreen);
}
