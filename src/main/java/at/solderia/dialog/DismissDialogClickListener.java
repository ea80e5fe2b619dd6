/*
 * Dialog click listener that logs the click and dismisses the dialog, logging a warning instead of
 * throwing if that fails. The optional tag replaces the class-name default unless null or empty.
 */
package at.solderia.dialog;

import android.content.DialogInterface;
import android.util.Log;

public class DismissDialogClickListener implements DialogInterface.OnClickListener {
    private String log_tag = DismissDialogClickListener.class.getSimpleName();

    public DismissDialogClickListener() {}

    public DismissDialogClickListener(String log_tag) {
        if (log_tag != null && ! "".equals(log_tag) )
            this.log_tag = log_tag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(log_tag, "Button clicked.");
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w(log_tag, "Could not dismiss dialog.", e);
            }
        }
    }
}
