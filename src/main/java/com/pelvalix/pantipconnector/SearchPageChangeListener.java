/*
 * Tracks Search's pager, storing the scroll position on each scroll and retitling the screen and
 * options item when a page is selected.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;

/**
 * Listen to changing page (and input data) in Search page
 */
class SearchPageChangeListener implements ViewPager.OnPageChangeListener {
	final Search search;

	SearchPageChangeListener(Search search) {
		this.search = search;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The offset is stored in pixels, not as the fraction positionOffset.
		search.savedPosition = position;
		search.savedOffset = positionOffsetPixels;
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 1:
			// Page 1 is the options page; the search field loses focus on the way there.
			if (Search.searchFragment != null && Search.searchFragment.searchView != null)
				Search.searchFragment.searchView.clearFocus();
		}

		// Both views may be null before the menu and title exist, and then only the focus change
		// happens.
		if (search.searchOptionsItem != null && search.titleView != null) {
			switch (position) {
			case 1:
				// show button "OK" when user clicks on SearchOptions page
				search.searchOptionsItem.setTitle(search.getText(R.string.txt_ok));
				search.titleView.setText("Options");
				break;
			default:
				search.titleView.setText(search.getString(R.string.title_activity_search));
				search.searchOptionsItem.setTitle("Options");
				break;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

}
