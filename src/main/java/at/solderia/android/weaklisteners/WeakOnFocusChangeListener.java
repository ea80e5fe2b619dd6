/*
 * Passes focus changes on to a weakly held View.OnFocusChangeListener, doing nothing once it has
 * been collected.
 */
package at.solderia.android.weaklisteners;

import android.view.View;

public class WeakOnFocusChangeListener extends WeakListener<View.OnFocusChangeListener> implements
		View.OnFocusChangeListener {

	public WeakOnFocusChangeListener(View.OnFocusChangeListener listener) {
		super(listener);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (instance() != null) {
			instance().onFocusChange(view, hasFocus);
		}
	}
}
