/*
 * Replacement for android-wheel's AbstractWheelTextAdapter: gives a WheelView its item count and item views,
 * inflated from the item layout (a plain TextView without one) with getItemText(index) in the item text view.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	private final Context context;
	private int itemResource;
	private int itemTextResource;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = cachedView != null ? cachedView : itemResource == 0 ? new TextView(context)
				: LayoutInflater.from(context).inflate(itemResource, parent, false);
		TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
		text.setText(getItemText(index));
		return view;
	}
}
