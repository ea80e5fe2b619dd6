/*
 * Forwards view clicks to a weakly held View.OnClickListener, ignoring clicks once it has been
 * collected.
 */
package at.solderia.android.weaklisteners;

import android.view.View;

public class WeakViewOnClickListener extends WeakListener<View.OnClickListener> implements View.OnClickListener {

	public WeakViewOnClickListener(View.OnClickListener listener) {
		super(listener);
	}

	@Override
	public void onClick(View clicked_view) {
		if (instance() != null) {
			instance().onClick(clicked_view);
		}
	}
}
