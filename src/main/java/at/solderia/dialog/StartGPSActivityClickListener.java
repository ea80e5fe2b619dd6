/*
 * Dialog click listener that opens the system location settings screen from an activity held
 * through a weak reference. Each constructor requires an activity and sets a log tag defaulting to
 * the class name; on click, a collected activity leads only to a log line.
 */
package at.solderia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Simple helper to start the GPS activity on a button click in a dialog.
 * Will not do anything if the activity has been garbage collected!
 *
 */
public class StartGPSActivityClickListener implements DialogInterface.OnClickListener {

    private String log_tag = null;
    private WeakReference<Activity> activity_reference;

    public StartGPSActivityClickListener(Activity activity) {
        if (activity == null )
            throw new AssertionError("Activity may not be null");
        this.activity_reference = new WeakReference<Activity>(activity);

        log_tag = getClass().getSimpleName();
    }

    public StartGPSActivityClickListener(Activity activity, String log_tag) {
        this(activity);

        // A null or empty tag falls back to the class name.
        if ( log_tag != null && ! "".equals(log_tag) )
            this.log_tag = log_tag;
        else
            this.log_tag = getClass().getSimpleName();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(log_tag, "Button clicked.");
        if (activity_reference.get() == null) {
            Log.d(log_tag, "Activity has been garbage collected, returning.");
        } else {
            Log.d(log_tag, "Starting enable gps activity.");
            // A new settings intent is built for each click, so no intent is stored between
            // clicks.
            activity_reference.get().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

}
