/*
 * Stand-in for markupartist's PullToRefreshListView: a ListView whose pull calls onRefresh(), which tells the
 * OnRefreshListener; a test calls onRefresh() in place of the pull gesture. It shows no refresh header.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefresh() {
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/** Ends a refresh; with no refresh header shown there is nothing to reset. */
	public void onRefreshComplete() {
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
