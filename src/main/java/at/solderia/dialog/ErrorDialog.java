/*
 * Dialog fragment that turns the "title" and "message" strings of its argument bundle into an
 * alert whose single OK button dismisses it. Arguments must be set before the dialog is created,
 * since onCreateDialog reads them without a null check.
 */
package at.solderia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import ch.sbb.prail.R;

public class ErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle b = getArguments();
        builder.setMessage(b.getString("message"));
        builder.setTitle(b.getString("title"));
        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d("ErrorDialogFragment", "Clicked.");
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
