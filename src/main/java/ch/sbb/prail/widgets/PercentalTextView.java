/*
 * Positions a TextView inside its parent by margins given as percentages of the parent's size,
 * read from layout attributes. After the view is attached, a one-time global layout listener
 * records the parent's size and calls update_margins, which sets the left and top margins on
 * FrameLayout.LayoutParams.
 */
package ch.sbb.prail.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.R;

/**
 * A TextView that positions itself by margins given as percentages of its parent's size.
 * This only works if the TextView is placed in a FrameLayout.
 */
public class PercentalTextView extends TextView {

	/**
	 * Percent of the parent's width and height, so 25 means a quarter; each is 0 when its
	 * attribute is absent.
	 */
	private final float xrel, yrel;
	private int parent_width = 0, parent_height = 0;
	/**
	 * topright and center shift the computed point, as update_margins shows.
	 */
	private final boolean topleft, topright, center;

	public PercentalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by their index in R.styleable.relative.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.relative);

		xrel = a.getFloat(R.styleable.relative_xrel, 0);
		yrel = a.getFloat(R.styleable.relative_yrel, 0);
		topleft = a.getBoolean(R.styleable.relative_topleft, false);
		topright = a.getBoolean(R.styleable.relative_topright, false);
		center = a.getBoolean(R.styleable.relative_center, false);


		Log.d(L.TAG(this), "Adding new PercentalTextView " + xrel + " " + yrel);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		final View parent = (View) getParent();

		parent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						PercentalTextView.this.parent_width = parent.getWidth();
						PercentalTextView.this.parent_height = parent.getHeight();
						update_margins();
						// The listener removes itself, so margins are computed once, for the first
						// layout, and not again on later size changes.
						parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
	}

	protected void update_margins() {
		// The cast fails unless the parent's layout params are FrameLayout.LayoutParams.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		// Example: a parent of 800 by 600 with xrel 25 and yrel 50 gives margins 200 and 300. With
		// topright, a 120-wide view moves left to 80, so its right edge sits on the point; with
		// center, a 40-high view moves up to 280.
		int left_margin = (int) (parent_width * this.xrel / 100);
		int top_margin = (int) (parent_height * this.yrel / 100);

		if (topright) {
			left_margin -= getWidth();
		}
		if (center) {
			top_margin -= getHeight()/2;
		}


		Log.d(L.TAG(this), "Upading margins to " + left_margin + "," + top_margin);
		params.setMargins(left_margin, top_margin, 0, 0);
		setLayoutParams(params);
	}

}
