/*
 * Forwards child clicks in an ExpandableListView to a weakly held listener and returns its answer.
 */
package at.solderia.android.weaklisteners;

import android.view.View;
import android.widget.ExpandableListView;

public class WeakOnChildClickListener extends WeakListener<ExpandableListView.OnChildClickListener> implements
		ExpandableListView.OnChildClickListener {

	public WeakOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
		super(listener);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Reports the click as not handled (false) once the listener is gone.
		return (instance() != null) ? instance().onChildClick(parent, v, groupPosition, childPosition, id) : false;
	}
}
