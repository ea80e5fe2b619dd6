/*
 * Replacement for android-wheel's WheelView: a vertical layout showing the item views its adapter gives for the
 * current item and the items around it. setCurrentItem(index, true) moves to the item as a scroll would: the
 * scrolling listeners hear the start at once and the finish once the main looper runs on.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	private boolean itemsChanged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemsChanged = true;
		requestLayout();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index, boolean animated) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index == currentItem) {
			return;
		}
		currentItem = index;
		itemsChanged = true;
		requestLayout();
		if (animated) {
			final List<OnWheelScrollListener> listeners = new ArrayList<>(scrollingListeners);
			for (OnWheelScrollListener listener : listeners) {
				listener.onScrollingStarted(this);
			}
			post(new Runnable() {
				@Override
				public void run() {
					for (OnWheelScrollListener listener : listeners) {
						listener.onScrollingFinished(WheelView.this);
					}
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemsChanged) {
			itemsChanged = false;
			removeAllViews();
			for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
				if (i >= 0 && i < viewAdapter.getItemsCount()) {
					addView(viewAdapter.getItem(i, null, this));
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
