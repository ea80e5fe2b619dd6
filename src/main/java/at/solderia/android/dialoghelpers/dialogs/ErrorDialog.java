package at.solderia.android.dialoghelpers.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * Good method to use error messages in a handled way. Shows a message to the user that has to be acknowledged. <br />
 *
 * To use this class in an activity (this is how to call it):
 *
 * <code>
 *     Bundle args = new Bundle();
 *     args.putString("button_name", "Close");
 *     args.putString("title", "Did you know?");
 *     args.putString("message", "Uploading the file was interrupted.");
 *
 *     int id = getResources().getIdentifier("error_dialog_tag", "string", getPackageName());
 *     ErrorDialog probably_complain = new ErrorDialog();
 *     probably_complain.setArguments(args);
 *     probably_complain.show(getSupportFragmentManager(), getString(id));
 * </code>
 */
public class ErrorDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity());

        // Arguments must be set with setArguments before the dialog is shown. The keys "message",
        // "title" and "button_name" are read, and a missing key gives a null text.
        final Bundle args = getArguments();

        builder.setMessage(args.getString("message"));
        builder.setTitle(args.getString("title"));
        builder.setPositiveButton(args.getString("button_name"), new DialogInterface.OnClickListener ( )
        {
            public void onClick(DialogInterface dialog, int id )
            {
                // Inside the listener, this and getClass() refer to the anonymous listener, not
                // the fragment. The button only dismisses the dialog and has no other effect.
                Log.d (getClass().getSimpleName() + " " + this, "Clicked."); dialog.dismiss ( );

            }
        });

        return builder.create();
    }
}
