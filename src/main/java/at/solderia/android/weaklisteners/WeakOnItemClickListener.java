/*
 * Forwards AdapterView item clicks to a weakly held OnItemClickListener; the wrapper does not keep
 * it alive, and clicks after collection are ignored.
 */
package at.solderia.android.weaklisteners;

import android.view.View;
import android.widget.AdapterView;

public class WeakOnItemClickListener extends WeakListener<AdapterView.OnItemClickListener> implements
		AdapterView.OnItemClickListener {

	public WeakOnItemClickListener(AdapterView.OnItemClickListener listener) {
		super(listener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (instance() != null) {
			instance().onItemClick(parent, view, position, id);
		}
	}
}
