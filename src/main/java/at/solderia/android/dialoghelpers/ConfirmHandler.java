package at.solderia.android.dialoghelpers;

import android.content.DialogInterface;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * @category helpers
 * 
 *           The way of defining a confirm dialog for the Android Platform sucks. The default implementation
 *           <pre>
 *  AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
 *  confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert);
 *
 *  confirmBuilder.setTitle(R.string.button_confirm_uninstall);
 *  confirmBuilder.setPositiveButton(R.string.yes, positive_button_listener);
 *  confirmBuilder.setNegativeButton(R.string.no, negative_button_listener);
 *
 *  confirmBuilder.setCancelable(true);
 *
 *  confirmBuilder.setMessage(R.string.message_uninstall_package);
 * 
 *  Dialog alert = confirmBuilder.create();
 *  alert.show(); //And make the dialog visible
 * </pre>
 * 
 * Involves the somehow irritating solution of implementing either an
 * <code>OnClickListener</code> or overriding the onclick implementation.
 * 
 * 
 * Overriding requires something like:
 * 
 * <code>
         positive_button_listener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int clickId) {
                ... something happens on click
           }
      };
        
      negative_button_listener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int clickId) {
               ... something else happens on click
         }
      }; 

 * 
 * </code>
 * 
 * The ConfirmHandler class just wraps you the complexity. It's easy:
 * <ol>
 * <li>Implement #ConfirmHandler interface in whatever activity you want ;-)</li>
 * <li>Write your own internal class for methods inside the activity or within
 * the activity create a delegate method. For example (delegate method for
 * yes-no-dialog:
 * 
 * <code>
 * 
 *  public void positive_button_clicked(DialogInterface dialog) {
        				do_your_superb_code();

 * 			
 *	}
 *	public void negative_button_clicked(DialogInterface dialog) {
 *       Log.d("Activity #onClick", "NO PRESSED: "+ dialog.toString());
 *       dialog.cancel();		
 *	}
 * 
 * </code></li>
 * </ol>
 * 
 */
public interface ConfirmHandler {

	/** Method called on positive button click */
	public void positive_button_clicked(DialogInterface dialog);

	/** Method called on negative button click */
	public void negative_button_clicked(DialogInterface dialog);

	/**
	 * Class handling clicks and delegating then to the
	 * {@link ConfirmHandler} implementation
	 * 
	 * 
	 */
	static class ConfirmHandlerClickDelegate implements
			DialogInterface.OnClickListener {

		private static final String TAG = "ConfirmHandlerClickDelegate";
		/**
		 * Held weakly so an open dialog does not keep the handler, often an activity, alive. Once
		 * the handler is collected, clicks are silently dropped.
		 */
		WeakReference<ConfirmHandler> handler;

		/**
		 * Create a new instance based on the confirm handler passed to method
		 * 
		 * @param handler
		 */
		public ConfirmHandlerClickDelegate(ConfirmHandler handler) {
			// One delegate can serve both buttons, since onClick picks the handler method by the
			// button index.
			this.handler = new WeakReference<ConfirmHandler>(handler);
		}

		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "Dialog(" + dialog + ") was clicked: " + which
					+ ", handler:" + handler);
			// A null handler passed to the constructor acts like a collected one, and nothing is
			// called.
			if (handler.get() != null) {
				// Only the positive and negative buttons are dispatched. A neutral button or any
				// other value is ignored.
				if (which == DialogInterface.BUTTON_POSITIVE)
					handler.get().positive_button_clicked(dialog);
				else if (which == DialogInterface.BUTTON_NEGATIVE)
					handler.get().negative_button_clicked(dialog);
			}

		}

	}
}
