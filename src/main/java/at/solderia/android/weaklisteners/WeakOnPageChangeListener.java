/*
 * Relays all three support-library ViewPager page-change callbacks (scroll state, scroll progress
 * and selection) to a weakly held listener.
 */
package at.solderia.android.weaklisteners;

import android.support.v4.view.ViewPager;

public class WeakOnPageChangeListener extends WeakListener<ViewPager.OnPageChangeListener> implements
		ViewPager.OnPageChangeListener {

	public WeakOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		super(listener);
	}

	/**
	 * Each callback checks the reference on its own, so once the listener is collected every later
	 * event is dropped.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		if (instance() != null) {
			instance().onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (instance() != null) {
			instance().onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (instance() != null) {
			instance().onPageSelected(position);
		}
	}

	public static void main(String[] args) {

	}
}
