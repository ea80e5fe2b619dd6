/*
 * Replacement for android-wheel's OnWheelScrollListener: told when a WheelView starts and finishes scrolling.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
