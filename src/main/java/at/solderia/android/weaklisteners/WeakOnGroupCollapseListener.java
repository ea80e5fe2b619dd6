/*
 * Passes group-collapse events of an ExpandableListView to a weakly held listener; once that
 * listener is collected, the events are dropped.
 */
package at.solderia.android.weaklisteners;

import android.widget.ExpandableListView;

public class WeakOnGroupCollapseListener extends WeakListener<ExpandableListView.OnGroupCollapseListener> implements
		ExpandableListView.OnGroupCollapseListener {

	public WeakOnGroupCollapseListener(ExpandableListView.OnGroupCollapseListener listener) {
		super(listener);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		if (instance() != null) {
			instance().onGroupCollapse(groupPosition);
		}
	}
}
