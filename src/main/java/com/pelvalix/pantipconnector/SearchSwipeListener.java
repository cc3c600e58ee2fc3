package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class SearchSwipeListener implements SwipeBack.OnInterceptMoveEventListener {

	final Search search;

	SearchSwipeListener(Search search) {
		this.search = search;
	}

	@Override
	public boolean isViewDraggable(View view, int dx, int x, int y) {
		if(view==this.search.pager){
			// True unless the pager is on page 0 with zero offset and dx >= 0, or on the
			// last page with dx <= 0. Other views always give false.
			return (this.search.savedPosition!=0||this.search.savedOffset!=0||dx<0)&&(this.search.savedPosition!=this.search.pagerAdapter.getCount()-1||dx>0);
		}
		return false;
	}
}
