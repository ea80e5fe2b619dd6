/*
 * Stand-in for markupartist's PullToRefreshListView: a ListView whose pull calls onRefresh(), which tells the
 * OnRefreshListener; a test calls onRefresh() in place of the pull gesture. It shows no refresh header, but
 * isRefreshing() tells whether the header would still spin, from the pull until onRefreshComplete().
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefresh() {
		refreshing = true;
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/** Ends a refresh. */
	public void onRefreshComplete() {
		refreshing = false;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
