/*
 * Passes TabHost tab changes to a weakly held listener, dropping them after it has been collected.
 */
package at.solderia.android.weaklisteners;

import android.widget.TabHost;

public class WeakOnTabChangedListener extends WeakListener<TabHost.OnTabChangeListener> implements
		TabHost.OnTabChangeListener {

	public WeakOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		super(listener);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (instance() != null) {
			instance().onTabChanged(tabId);
		}
	}
}
