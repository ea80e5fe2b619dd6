/*
 * Click listener for both dialog buttons and plain views that starts a fixed intent from an
 * activity held only through a weak reference. Both onClick methods call handleClick, which only
 * logs once the activity has been collected, so the listener does not keep the activity alive.
 */
package at.solderia.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Simple helper to start another activity on a button click in a dialog.
 *
 */
public class StartActivityOnClickListener implements DialogInterface.OnClickListener, View.OnClickListener {
    private String log_tag = null;
    private WeakReference<Activity> activity_reference;
    private Intent activity_to_start;

    public StartActivityOnClickListener(Activity activity, Intent activity_to_start) {
        // Rejects a null activity or a null intent.
        if (activity == null || activity_to_start == null )
            throw new AssertionError("Activity may not be null");
        this.activity_reference = new WeakReference<Activity>(activity);
        this.activity_to_start = activity_to_start;
        log_tag = getClass().getSimpleName();
    }

    public StartActivityOnClickListener(Activity activity, Intent activity_to_start, String log_tag) {
        this(activity, activity_to_start);

        // A null or empty tag keeps the class-name tag; otherwise the given tag replaces it.
        if ( log_tag != null && ! "".equals(log_tag) )
            this.log_tag = log_tag;
        else
            this.log_tag = getClass().getSimpleName();
    }

    /**
     * The same intent object is started on every click, from either listener interface.
     */
    private void handleClick() {
        Log.d(log_tag, "Button clicked.");
        if (activity_reference.get() == null) {
            Log.d(log_tag, "Activity has been garbage collected, returning.");
        } else {
            Log.d(log_tag, "Starting activity." + activity_to_start.getAction());
            activity_reference.get().startActivity(activity_to_start);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handleClick();
    }

    @Override
    public void onClick(View v) {
        handleClick();
    }
}
