/*
 * Forwards dialog button clicks to a weakly held DialogInterface.OnClickListener, so the wrapper
 * does not keep it alive; clicks after it is collected are ignored.
 */
package at.solderia.android.weaklisteners;

import android.content.DialogInterface;

public class WeakDialogOnClickListener extends WeakListener<DialogInterface.OnClickListener> implements
		DialogInterface.OnClickListener {

	public WeakDialogOnClickListener(DialogInterface.OnClickListener listener) {
		super(listener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (instance() != null) {
			instance().onClick(dialog, which);
		}
	}
}
