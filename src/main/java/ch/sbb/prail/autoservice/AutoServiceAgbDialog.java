/*
 * Shows the terms text bundled as the agb.txt asset in a title-less dialog with a light
 * background. newInstance creates the fragment, and onCreateDialog builds the dialog.
 */
package ch.sbb.prail.autoservice;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.sbb.prail.R;

import java.io.IOException;
import java.io.InputStream;

public class AutoServiceAgbDialog extends DialogFragment
{

	public static DialogFragment newInstance() {
		return new AutoServiceAgbDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		// Window setup must come before setContentView, and requestWindowFeature in particular is
		// accepted only before content is added.
		dialog.getWindow().setBackgroundDrawableResource(R.color.parkit_whitegrey);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final View view;
		try
		{
			InputStream inputStream = getActivity().getAssets().open("agb.txt");
			// Reads the whole asset in one call into a buffer sized by available().
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(R.layout.dialog_autoservice_agb, null);
			TextView agb = (TextView) view.findViewById(R.id.agb);
			// new String(byte[]) decodes with the platform default charset.
			agb.setText(new String(buffer));
		}
		catch (IOException ex)
		{
			// A missing or unreadable asset makes dialog creation fail with an unchecked
			// exception.
			throw new RuntimeException(ex);
		}
		dialog.setContentView(view);
		return dialog;
	}
}
