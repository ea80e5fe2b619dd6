/*
 * Forwards checked-state changes of a CompoundButton to a weakly held listener; after that
 * listener has been garbage-collected, the changes are silently dropped.
 */
package at.solderia.android.weaklisteners;

import android.widget.CompoundButton;

public class WeakOnCheckChangeListner extends WeakListener<CompoundButton.OnCheckedChangeListener> implements
		CompoundButton.OnCheckedChangeListener {

	public WeakOnCheckChangeListner(CompoundButton.OnCheckedChangeListener listener) {
		super(listener);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (instance() != null) {
			instance().onCheckedChanged(buttonView, isChecked);
		}
	}
}
