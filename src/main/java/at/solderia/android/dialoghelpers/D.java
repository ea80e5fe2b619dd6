package at.solderia.android.dialoghelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import at.solderia.android.dialoghelpers.dialogs.ErrorDialog;

/**
 * Set of helper for generating simple dialogs like error and progress dialogs.
 * 
 * 
 */
public class D {

	/**
	 * These public defaults are mutable and apply to every later call in the process.
	 */
	public static String DEFAULT_ERROR_TITLE = "Error";
	/**
	 * Defines whether progress dialogs are cancellable or not. Default is true.
	 */
	public static boolean PROGRESS_DIALOGS_ARE_CANCELLABLE = true;

	public static String DEFAULT_PROGRESS_TITLE = "Please wait!";
	public static String DEFAULT_PROGRESS_MESSAGE = "Loading data...";
	
	public static String DEFAULT_CONFIRM_TITLE = "Please confirm!";

	public static String DEFAULT_POSITIVE = "Yes";
	public static String DEFAULT_NEGATIVE = "No";
	
	private static final String TAG = "DialogUtilities ";
	private static final String FIXME_TAG = "DialogUtilities FIXME";

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private D() {
		throw new AssertionError("Uninstantiable utility class");
	}

	/**
	 * Shows a simple progress dialog
	 */
	public static ProgressDialog show_progress(Activity activity) {
		// Passes no previous dialog and shows the new one immediately.
		return show_progress(activity, null, DEFAULT_PROGRESS_TITLE,
				DEFAULT_PROGRESS_MESSAGE, true);
	}

	public static ProgressDialog show_progress(Activity activity, ProgressDialog progress) {
		return show_progress(activity, progress, DEFAULT_PROGRESS_TITLE,
				DEFAULT_PROGRESS_MESSAGE, true);
	}

	/** Shows a progress dialog */
	public static ProgressDialog show_progress(Activity activity,
			ProgressDialog progress, int title_resource_id, int message_resource_id) {
		if (activity == null)
			throw new AssertionError("Activity may not be null");
		return show_progress(activity, progress, activity.getString(title_resource_id),
				activity.getString(message_resource_id));
	}

	/** Shows a progress dialog */
	public static ProgressDialog show_progress(Activity activity,
			ProgressDialog progress, String title, String message) {
		return show_progress(activity, progress, title, message, true);
	}
	
	/** Shows a progress dialog */
	public static ProgressDialog show_progress(Activity activity,
			ProgressDialog progress, int title_id, int message_id, boolean show) {
		if (activity == null)
			throw new AssertionError("Activity may not be null");
		return show_progress(activity, progress, activity.getString(title_id),
				activity.getString(message_id), show);
	}

	/** Shows a progress dialog */
	public static ProgressDialog show_progress(Activity activity,
			ProgressDialog progress, String title, String message, boolean show) {

		
		if (activity == null) {
			throw new AssertionError("Activity may not be null");
		}
		
		// The previous dialog is dismissed first, and any failure is only logged. A new dialog is
		// still created even if the old window is gone.
		if (progress != null)
			try {
				progress.dismiss();
			} catch (Exception e) {
				//Catch any exception in order to save the user from a closing problem
				Log.w(TAG + activity.getClass().getSimpleName() + " FIXME", "Failed to close .", e);
			}
		
		ProgressDialog new_progress = new ProgressDialog(activity);
		// A null title or message becomes an empty string.
		new_progress.setTitle(title == null ? "" : title);
		new_progress.setMessage(message == null ? "" : message);
		new_progress.setCancelable(PROGRESS_DIALOGS_ARE_CANCELLABLE);
		
		// An activity that implements OnCancelListener is notified when the user cancels the
		// dialog.
		if (activity instanceof DialogInterface.OnCancelListener)
				new_progress.setOnCancelListener((DialogInterface.OnCancelListener) activity);
		
		// With show false the dialog is returned configured but hidden, and the caller has to show
		// it.
		if (show)
				new_progress.show();
		
		Log.d(TAG + new_progress.getContext().getClass().getSimpleName(),
				"Showing progress dialog " + new_progress);
			
		return new_progress;
	}

	/**
	 * Closes the passed dialog
	 * 
	 * @param progress
	 */
	public static void dismiss(ProgressDialog progress) {
		// Null is ignored. Only the IllegalArgumentException from a detached view is caught; other
		// exceptions propagate.
		if (progress != null)
			try {
				final String class_name = progress.getContext().getClass()
						.getSimpleName();
				Log.d(TAG + class_name, "Dismissing progress dialog "
						+ progress);
				progress.dismiss();
			} catch (IllegalArgumentException iae) {
				Log.w(TAG + progress.getContext().getClass().getSimpleName(),
						"View was not attached. ", iae);
			}
	}

	// ===========================================================
	// Notifications
	// ===========================================================

	/**
	 * Shows a notification dialog
	 */
	public static void notify(String title, String message, String button_name,
			FragmentActivity activity) {
		ErrorDialog error_dialog = notification_dialog(activity, title, message,	button_name);
		try {
			// Any failure to show the dialog, including one caused by a null activity, is logged
			// and the dialog is skipped.
			error_dialog.show(activity.getSupportFragmentManager(), TAG);
		} catch (Exception e) {
			Log.w(TAG, "Skipped displaying error dialog. ", e);
		}
	}

	/**
	 * Returns a notification dialog. In order to show it, it has to be started
	 * like
	 * 
	 * <code>
	 * 	 
	 * 	android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		fm.executePendingTransactions();
		
		ErrorDialog errorDialog = D.notification_dialog(this, "Test Error", "Test Error", "Sure!");
		try {
			errorDialog.show(fm, "MyActivity");
		}catch (Exception e) {
			Log.w("MyActivity", "Tried to show to errordialog in Handler: ", e );
		}
	
	 * </code>
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 * @param button_name
	 * @return
	 */
	public static ErrorDialog notification_dialog(FragmentActivity activity,
			String title, String message, String button_name) {

		// A null activity is only logged, and the dialog is still built.
		if (activity == null)
			Log.w(TAG + " FIXME", "FragmentActivity may not be null");

		Bundle args = new Bundle();
		// The defaults are DEFAULT_ERROR_TITLE for the title, "" for the message and "Ok" for the
		// button.
		args.putString("title", title == null ? D.DEFAULT_ERROR_TITLE
				: title);
		args.putString("message", message == null ? "" : message);
		args.putString("button_name", button_name == null ? "Ok" : button_name);

		ErrorDialog error = new ErrorDialog();
		error.setArguments(args);

		return error;
	}

	//Default notifications
	public static void notify(FragmentActivity activity) {
		notify(null, null, null, activity);
	}
	public static void notify(FragmentActivity activity, String title,
			String message) {
		notify(title, message, null, activity);
	}
	public static void notify(FragmentActivity activity, String message) {
		notify(null, message, null, activity);
	}

	/**
	 * With a null activity the resources cannot be read. Both strings stay null, the defaults are
	 * used, and notify then skips showing.
	 */
	public static void notify(FragmentActivity activity, int title_resource,
			int message_resource) {
		String title = null, message = null;
		if (activity != null) {
			title = activity.getResources().getString(title_resource);
			message = activity.getResources().getString(message_resource);
		}
		notify(title, message, null, activity);
	}

	public static void notify(FragmentActivity activity,
			int title_resource, String message) {
		String title = null;

		if (activity != null) {
			title = activity.getResources().getString(title_resource);
		}

		notify(title, message, null, activity);
	}

	
	// ===========================================================
	// Confirmations
	// ===========================================================

	/**
	 * Creates and shows a confirm dialog and returns it:
	 * 
	 * <code>
		AlertDialog confirm = D.confirm(this, this, "Test", "Test Message", "Yes", "No");
	
	 * </code>
	 * 
	 *
	 * @param activity 
	 * @param handler
	 * @param title
	 * @param message
	 * @param positive_button_label 
	 * @param negative_button_label 
	 * @return
	 */
	static public AlertDialog confirm(Activity activity, ConfirmHandler handler,
			String title, String message, String positive_button_label, String negative_button_label) {
		
		// Nothing stops here. A null handler yields a dialog whose buttons call nothing.
		if (activity == null || handler == null) {
			Log.w(FIXME_TAG, "Tried to call confirm dialog for an invalid activity (+" +activity+") or handler(" + handler +")");
		}

		// For the title and button labels an empty string counts as missing and gets the default.
		// The message only replaces null.
		title = (title == null || "".equals(title)) ? DEFAULT_CONFIRM_TITLE : title;
		positive_button_label = (positive_button_label == null || "".equals(positive_button_label)) ? DEFAULT_POSITIVE : positive_button_label;
		negative_button_label = (negative_button_label == null || "".equals(negative_button_label)) ? DEFAULT_NEGATIVE: negative_button_label;
		message = message == null ? "" : message;

		Log.d(TAG, "Show confirm logut dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		// One listener serves both buttons and picks the method by the button index.
		ConfirmHandler.ConfirmHandlerClickDelegate listener = new ConfirmHandler.ConfirmHandlerClickDelegate(handler);

		builder.setPositiveButton(positive_button_label, listener);
		builder.setNegativeButton(negative_button_label, listener);
		
		// Cancelling with the back key dismisses the dialog without calling either handler method.
		builder.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.show();
		
		return dialog;
	}

	/** Returns a default confirmation dialog */
	static public AlertDialog confirm(Activity activity, ConfirmHandler handler,
			String title, String message) {
		return confirm(activity, handler, title, message, null, null);
	}

	/** Returns a default confirmation dialog */
	static public AlertDialog confirm(Activity activity, ConfirmHandler handler,
			int title_res_id, int message_res_id) {
		// Unlike the String overload, this one throws, because the activity is needed to resolve
		// the resource IDs.
		if (activity == null)
			throw new AssertionError("Activity may not be null");
		
		return confirm(activity, handler, activity.getResources().getString(title_res_id), activity.getResources().getString(message_res_id), null, null);
	}

}
