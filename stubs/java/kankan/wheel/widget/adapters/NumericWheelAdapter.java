/*
 * Replacement for android-wheel's NumericWheelAdapter: the numbers from minValue to maxValue in steps of step,
 * shown with the format (plain numbers without one).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int minValue;
	private final int maxValue;
	private final int step;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, 1, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, int step, String format) {
		super(context, 0, 0);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return (maxValue - minValue) / step + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index * step;
		return format == null ? Integer.toString(value) : String.format(format, value);
	}
}
