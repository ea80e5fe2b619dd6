/*
 * Shows Toast messages from any thread, using the context stored by init. Calls on the main thread
 * show the toast directly; calls from other threads post it to the main looper at the front of its
 * queue, so it runs before other pending work there. init must run first, since every toast and
 * each resource lookup uses the context.
 */
package at.solderia.android.toasthelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class T {

    private static Context context;
    /**
     * Bound to the main looper explicitly, so it can be created and used from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private T() {throw new AssertionError("Uninstantiable utility class");}


    /**
     * Call from your application's onCreate()
     * @param app_context
     */
    public static void init( Context app_context) {
        if (app_context == null) {
            throw new AssertionError("Context should be an ApplicationContext");
        }
        context = app_context;
    }

    /**
     * Displays a toast
     *
     * @param message the text message to be displayed
     * @param length the duration of the message on the screen
     */
    public static void toast(final String message,
                             final int length) {
        if (message == null) {
            // A null message is dropped silently.
            return;
        }
        if (Looper.myLooper()==Looper.getMainLooper()) {
            Toast.makeText(context, message, length).show();
        }
        else {
            handler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, message, length).show();

                }
            });
        }
    }

    public static void toast_short(int resource_id) {
        // The resource id is resolved to text on the calling thread, before toast decides whether
        // to post.
        toast(context.getResources().getString(resource_id), Toast.LENGTH_SHORT);
    }

    public static void toast_short(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void toast_long(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void toast_long(int resource_id) {
        toast(context.getResources().getString(resource_id), Toast.LENGTH_LONG);
    }

}
