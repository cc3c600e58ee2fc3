/*
 * Continues a search when the endless-scroll base class asks for more. It reruns SearchTask with
 * the search view's current text and the room tag stored at submit. The page argument is not used:
 * currentPage is incremented first, so after page 1 the request is for page 2.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;

class SearchEndlessScrollListener2 extends EndlessRecyclerScrollListener {
    final Search2.SearchFragment search;

    SearchEndlessScrollListener2(final Search2.SearchFragment search, LinearLayoutManager lm) {
        super(lm);
        this.search = search;
    }

    @Override
    public void onLoadMore(int page) {
        search.new SearchTask(search.searchView.getQuery().toString()
                , ++search.currentPage, search.searchRoomTag, search.getActivity())
                .execute();
    }
}
