/*
 * Schedules Notifiable objects on a Handler and shows them through the system NotificationManager
 * once each one's delay has passed. enqueue posts a ShowNotification runnable tokened by the
 * notifiable's id; when it runs, it refreshes the notifiable, shows or skips it, and may enqueue
 * it again. stop and update cancel by that id, both in the drawer and in the pending queue. init
 * must run first, since manager and the tags are set there.
 */
package at.solderia.android.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/**
 * A utility class for displaying Notifications.
 */
public class N {

    private static Context context = null;
    private static NotificationManager manager = null;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, and
     * scheduled notifications run on that thread.
     */
    private static Handler handler = new Handler();
    private static String TAG = "NotificationHelper";
    private static String FIXME_TAG;

    /**
     * Clear all currently active notifications created by this app.
     */
    public static void clear_all() {
        manager.cancelAll();
        Log.d(TAG, "Cleared all shown notifications");
    }

    /**
     * Enqueue a notification.
     * @param n
     */
    public static void enqueue(Notifiable n) {

        if (context == null)
            throw new AssertionError("Please call init(ApplicationContext) befor using NotificationHelper");

        if (n == null) {
            Log.w(FIXME_TAG, "Tried to enqueue an invalid notifiable(" + n + "). It was null or it's id was null) ");
            return;
        }

        int delay = n.delay();
        // A delay below one second means nothing is scheduled and nothing is logged; this also
        // ends a repeating chain.
        if (delay < 1) return;

        if (n.id() == null) {
            Log.w(FIXME_TAG, "Tried to enqueue an invalid notifiable(" + n + "). It was null or it's id was null) ");
        }
        else {
            Log.d(TAG,  "User will be warned in " + delay + " seconds of " + n.getClass().getSimpleName() + "(" + n.id() + ")");
            // The id is the message token that lets stop remove pending runs. Delay is in seconds
            // on the uptime clock: 30 posts at now plus 30000 ms, and the wait does not advance
            // during deep sleep.
            handler.postAtTime(new ShowNotification(n), n.id(), SystemClock.uptimeMillis() + delay * 1000L);
        }

    }

    /**
     * IMPORTANT:
     * Pass the Applicationcontext to this function!
     */
    public static void init(Context applicationContext) {
        if (applicationContext == null)
            throw new AssertionError("Context may not be null");

        context = applicationContext;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TAG = context.getPackageName() + " " + TAG;
        FIXME_TAG = TAG + " FIXME";
    }

    /**
     * Stop / clear a notification.
     * @param n The notifiable to stop - eg. @see #update(at.solderia.android.notifications.Notifiable)
     */
    public static void stop(Notifiable n) {
        // Clear from notification drawer
        manager.cancel(n.id() + "", n.type());

        // Clear from our internal queue
        handler.removeCallbacksAndMessages(n.id());
        Log.d(TAG, "Notification "  + n.id() + " has been stopped.");
    }

    /**
     * Stops all pending notifications which have not been displayed yet. Already displayed ones stay in the notification drawer.
     */
    public static void stop_all() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "Cleared all pending notifications");

    }

    /**
     * Updates a notification.
     * @param n The notifiable to update - eg. @see #enqueue(at.solderia.android.notifications.Notifiable)
     */
    public static void update(Notifiable n) {

        if (n == null || n.id() == null) {
            Log.w(FIXME_TAG, "Tried to enqueue an invalid notifiable(" + n + "). It was null or it's id was null) ");
        }
        else {
            Log.d(TAG, "Updating booking notification of booking " + n.id());
            // Stopping first drops the pending run and the shown entry, so enqueue restarts the
            // delay instead of adding a second run.
            stop(n);
            enqueue(n);
        }

    }


    private static class ShowNotification implements Runnable {

        private final Notifiable notifiable;

        private ShowNotification(Notifiable notifiable) {
            this.notifiable = notifiable;
        }

        @Override
        public void run() {
            Log.d(TAG, "Running ShowNotification task for " + notifiable.getClass().getSimpleName() + " " + notifiable.id());
            // refresh comes first so should_be_executed decides on current data.
            notifiable.refresh();
            if (notifiable.should_be_executed()) {
                // The id's string form is the notify tag and type is the int id; stop cancels with
                // the same pair.
                manager.notify(notifiable.id() + "", notifiable.type(), notifiable.notification());
                Log.d(TAG, "Notification for " + notifiable.getClass().getSimpleName() + " " + notifiable.id()  + " displayed.");
            }
            else {
                Log.d(TAG, "Skipped Notification for " + notifiable.getClass().getSimpleName() + " " + notifiable.id() + ".");
            }
            if (notifiable.should_be_executed_again()) {
                Log.d(TAG,"Enqueueing " + notifiable.getClass().getSimpleName() + " " + notifiable.id() + "  for next execution");
                enqueue(notifiable);
            }
        }

    }
}
