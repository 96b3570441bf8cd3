package com.telmezo.lib.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/** A list that asks its adapter for the next page when scrolled to the end. */
public class PaginatedListView extends ListView implements AbsListView.OnScrollListener {
	public PaginatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && getAdapter() instanceof Paginated) {
			((Paginated) getAdapter()).loadNextPage();
		}
	}

	/** An adapter that loads its items a page at a time. */
	public interface Paginated {
		void loadNextPage();
	}
}
