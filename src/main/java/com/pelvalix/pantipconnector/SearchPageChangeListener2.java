/*
 * Keeps Search2's toolbar in step with its pager. Scrolling records the page position and pixel
 * offset in Search2. Selecting page 1 drops search focus and relabels the title and options item,
 * and any other page restores them.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;

class SearchPageChangeListener2 implements ViewPager.OnPageChangeListener {
    final Search2 search;

    SearchPageChangeListener2(Search2 search2) {
        search = search2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        search.pagerScrollPosition = position;
        search.pagerScrollOffset = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int page) {

        // Both the static searchFragment and its searchView can be null, so focus is cleared only
        // when both exist.
        if(page == 1) {
            if(Search2.searchFragment != null) {
                if (Search2.searchFragment.searchView != null) {
                    Search2.searchFragment.searchView.clearFocus();
                }
            }
        }

        // If either is still null the relabel is skipped, and the labels keep their previous text.
        if(search.searchOptionsItem != null && search.titleView != null) {
            if(page == 1) {
                search.searchOptionsItem.setTitle(search.getText(R.string.txt_ok));
                search.titleView.setText("Options");
            } else {
                search.titleView.setText(search.getString(R.string.title_activity_search));
                search.searchOptionsItem.setTitle("Options");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
