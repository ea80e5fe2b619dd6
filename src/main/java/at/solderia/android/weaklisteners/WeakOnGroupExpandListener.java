/*
 * Passes group-expand events of an ExpandableListView to a weakly held listener, ignoring them
 * after the listener has been collected.
 */
package at.solderia.android.weaklisteners;

import android.widget.ExpandableListView;

public class WeakOnGroupExpandListener extends WeakListener<ExpandableListView.OnGroupExpandListener> implements
		ExpandableListView.OnGroupExpandListener {

	public WeakOnGroupExpandListener(ExpandableListView.OnGroupExpandListener listener) {
		super(listener);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		if (instance() != null) {
			instance().onGroupExpand(groupPosition);
		}
	}
}
