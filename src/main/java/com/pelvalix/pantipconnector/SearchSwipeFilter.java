package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class SearchSwipeFilter implements SwipeBack.OnInterceptMoveEventListener {
	final Search2 search;

	SearchSwipeFilter(Search2 search2) {
		this.search = search2;
	}

	/**
	 * Only search.viewPager can get true, as decided below. Every other view gets false.
	 */
	@Override
	public boolean isViewDraggable(View view, int dx, int x, int y)
	{
		// The pager keeps the drag unless it sits at an edge and the drag goes past that edge
		if (view == search.viewPager) {
			return (search.pagerScrollPosition != 0 || search.pagerScrollOffset != 0 || dx < 0) && (search.pagerScrollPosition != search.pagerAdapter.getCount() - 1 || dx > 0);
		}
		return false;
	}
}
