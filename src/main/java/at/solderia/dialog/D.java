/*
 * Static helpers that build and show Android dialogs: progress dialogs, error notifications and
 * yes/no confirmations. Every show_progress overload ends in the String/boolean variant, which
 * closes any previous dialog before building its replacement. Resource-id overloads resolve their
 * strings through the activity first. The notify overloads all route to the four-argument notify,
 * which builds a fragment via notification_dialog and shows it through the activity's support
 * fragment manager, while the confirm overloads end in the six-argument confirm. The public
 * DEFAULT_ fields are mutable statics read on each call, so changing them only affects dialogs
 * built afterwards.
 */
package at.solderia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import at.solderia.android.dialoghelpers.ConfirmHandler;

/**
 * General Dialog utility class.
 *
 */
public class D {
    /**
     * Prefix for log tags; most calls append the simple class name of the activity or dialog
     * context.
     */
    private static final String TAG = "DialogUtilities ";
    private static final String FIXME_TAG = "DialogUtilities FIXME";

    private D() {
        throw new AssertionError("Uninstantiable utility class");
    }

    /**
     * Title that notification_dialog uses when the caller passes null.
     */
    public static String DEFAULT_ERROR_TITLE = "Fehler";

    /**
     * Read each time a progress dialog is built, so a dialog already built keeps the value it got
     * then.
     */
    public static boolean PROGRESS_DIALOGS_ARE_CANCELLABLE = true;

    public static String DEFAULT_PROGRESS_TITLE = "Bitte warten";
    public static String DEFAULT_PROGRESS_MESSAGE = "Daten werden geladen...";

    /**
     * Used whenever confirm gets a null or empty title; an empty message, by contrast, is kept as
     * it is.
     */
    public static String DEFAULT_CONFIRM_TITLE = "Bitte warten!";
    public static String DEFAULT_POSITIVE="Ja";
    public static String DEFAULT_NEGATIVE="Nein";


    /**
     * Passes no previous dialog and the default texts, and always shows the result.
     */
    public static ProgressDialog show_progress(Activity activity) {
        return show_progress(activity, null, DEFAULT_PROGRESS_TITLE, DEFAULT_PROGRESS_MESSAGE, true);
    }

    /**
     * Closes `progress` if given and returns a new dialog, so the caller should keep the returned
     * one.
     */
    public static ProgressDialog show_progress(Activity activity, ProgressDialog progress) {
        return show_progress(activity, progress, DEFAULT_PROGRESS_TITLE, DEFAULT_PROGRESS_MESSAGE, true);
    }

    /**
     * Create and display a ProgressDialog for the given activity.
     * If `activity` implements `OnCancelListener` it will be called when the dialog gets canceled..
     */
    public static ProgressDialog show_progress(Activity activity, ProgressDialog progress, int title_resource_id, int message_resource_id) {
        // Checked here because getString is called on the activity before delegating.
        if (activity == null)
            throw new AssertionError("Activity may not be null");
        return show_progress(activity, progress, activity.getString(title_resource_id), activity.getString(message_resource_id), true);
    }

    /**
     * Create and display a ProgressDialog for the given activity.
     * If `activity` implements `OnCancelListener` it will be called when the dialog gets canceled..
     */
    public static ProgressDialog show_progress(Activity activity, ProgressDialog progress, String title, String message) {
        return show_progress(activity, progress, title, message, true);
    }

    /**
     * Create and show a ProgressDialog for the given activity. The ProgressDialog might only get created and not shown, see `show` parameter.
     * If `activity` implements `OnCancelListener` it will be called when the dialog gets canceled.
     */
    public static ProgressDialog show_progress(Activity activity, ProgressDialog progress, int title_id, int message_id, boolean show) {
        if (activity == null)
            throw new AssertionError("Activity may not be null");
        return show_progress(activity, progress, activity.getString(title_id), activity.getString(message_id), show);
    }

    /**
     * Create and show a ProgressDialog for the given activity. The ProgressDialog might only get created and not shown, see `show` parameter.
     * If `activity` implements `OnCancelListener` it will be called when the dialog gets canceled.
     */
    public static ProgressDialog show_progress(Activity activity, ProgressDialog progress, String title, String message, boolean show) {
        if (activity == null)
            throw new AssertionError("Activity may not be null");

        // The old dialog is closed before the replacement is made, so a caller that keeps reusing
        // the returned dialog does not stack them; a failure is only logged so the new dialog is
        // still built.
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                String log_tag = TAG + activity.getClass().getSimpleName() + " FIXME";
                Log.w(log_tag, "Failed to close .", e);
            }
        }

        ProgressDialog new_progress = new ProgressDialog(activity);
        // Null texts become empty strings, e.g. a null title with message "x" gives a blank title
        // above "x".
        new_progress.setTitle(title == null ? "" : title);
        new_progress.setMessage(message == null ? "" : message);
        new_progress.setCancelable(PROGRESS_DIALOGS_ARE_CANCELLABLE);
        // An activity implementing OnCancelListener receives cancel events, which only occur while
        // PROGRESS_DIALOGS_ARE_CANCELLABLE was true at build time.
        if (activity instanceof DialogInterface.OnCancelListener)
            new_progress.setOnCancelListener((DialogInterface.OnCancelListener) activity);
        // With show false the dialog is configured but not displayed; the caller must call show()
        // itself.
        if (show)
            new_progress.show();

        String log_tag = TAG + new_progress.getContext().getClass().getSimpleName();
        Log.d(log_tag, "Showing progress dialog " + new_progress);

        return new_progress;
    }

    /**
     * Accepts null; only IllegalArgumentException is caught and logged as a view that was not
     * attached, so other exceptions from dismiss reach the caller.
     */
    public static void dismiss(ProgressDialog progress) {
        if (progress != null) {
            try {
                String class_name = progress.getContext().getClass().getSimpleName();
                Log.d(TAG + class_name, "Dismissing progress dialog " + progress);

                progress.dismiss();
            } catch (IllegalArgumentException iae) {
                Log.w(TAG + progress.getContext().getClass().getSimpleName(), "View was not attached. ", iae);
            }
        }
    }

    /**
     * Show an error message dialog, displaying `message` as message text and `title` as title.
     * If `title` is null will use default error title.
     */
    public static void notify(String title, String message, String button_name, FragmentActivity activity) {
        // Building the fragment never uses the activity, so only showing can fail; with a null
        // activity the call inside the try throws, and any such exception is logged and nothing is
        // shown.
        at.solderia.android.dialoghelpers.dialogs.ErrorDialog errorDialog = notification_dialog(activity, title, message, button_name);
        try {
            errorDialog.show(activity.getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            Log.w(TAG, "Skipped displaying error dialog. ", e);
        }
    }

    public static at.solderia.android.dialoghelpers.dialogs.ErrorDialog notification_dialog(FragmentActivity activity, String title, String message, String button_name) {
        // Only logs; the dialog is still built since the activity is not used here.
        if (activity == null)
            Log.w(TAG + " FIXME", "FragmentActivity may not be null");

        Bundle bundle = new Bundle();
        // Null values fall back: title to DEFAULT_ERROR_TITLE, message to an empty string, button
        // to "Ok"; empty strings are kept as given.
        bundle.putString("title", (title == null ? DEFAULT_ERROR_TITLE : title));
        bundle.putString("message", (message == null ? "" : message));
        bundle.putString("button_name", (button_name == null ? "Ok" : button_name));

        at.solderia.android.dialoghelpers.dialogs.ErrorDialog dialog = new at.solderia.android.dialoghelpers.dialogs.ErrorDialog();

        dialog.setArguments(bundle);
        return dialog;
    }

    public static void notify(FragmentActivity activity) {
        notify(null, null, null, activity);
    }

    public static void notify(FragmentActivity activity, String title, String message) {
        notify(title, message, null, activity);
    }

    public static void notify(FragmentActivity activity, String message) {
        notify(null, message, null, activity);
    }

    /**
     * Without an activity the ids can't be resolved, so both texts stay null and fall back to
     * defaults, and the later show step fails and is only logged.
     */
    public static void notify(FragmentActivity activity, int title_resource, int message_resource) {
        String title=null, message = null;
        if ( activity != null) {
            title = activity.getResources().getString(title_resource);
            message = activity.getResources().getString(message_resource);
        }
        notify(title, message, null, activity);
    }

    public static void notify(FragmentActivity activity, int title_resource, String message) {
        String title = null;
        if ( activity != null)
            title = activity.getResources().getString(title_resource);
        notify(title, message, null, activity);
    }

    public static AlertDialog confirm(Activity activity, ConfirmHandler handler, String title, String message, String positive, String negative ) {
        // Only logs; execution continues with the values as given.
        if ( activity == null || handler == null )
            Log.w(FIXME_TAG, "Tried to call confirm dialog for an invalid activity (+"+activity+") or handler("+handler+")");

        // Null or empty title and button texts are replaced by the defaults, e.g. title "" becomes
        // DEFAULT_CONFIRM_TITLE, while a message "" stays empty and only null becomes "".
        String confirm_title = ( title == null || "".equals(title)) ? DEFAULT_CONFIRM_TITLE : title;
        String positive_text = ( positive == null || "".equals(positive)) ? DEFAULT_POSITIVE : positive;
        String negative_text = ( negative == null || "".equals(negative)) ? DEFAULT_NEGATIVE : negative;
        String confirm_message = ( message == null) ? "" : message;

        Log.d(TAG, "Show confirm logut dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(confirm_title);
        builder.setMessage(confirm_message);

        // One delegate wraps the handler and is attached to both buttons.
        ConfirmHandler.ConfirmHandlerClickDelegate delegate = new ConfirmHandler.ConfirmHandlerClickDelegate(handler);
        builder.setPositiveButton(positive_text, delegate);
        builder.setNegativeButton(negative_text, delegate);
        // Cancelling with back closes the dialog without a button click reaching the delegate.
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
    public static AlertDialog confirm(Activity activity, ConfirmHandler handler, String title, String message ) {
        return confirm(activity,handler,title,message, null, null);
    }
    /**
     * Both resource ids are resolved through the activity before delegating, hence the null check.
     */
    public static AlertDialog confirm(Activity activity, ConfirmHandler handler, int title_res_id, int message_res_id) {
        if (activity == null )
            throw new AssertionError("Activity may not be null");
        return confirm(activity,handler, activity.getResources().getString(title_res_id), activity.getResources().getString(message_res_id), null, null);
    }

}
