package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;

class SearchEndlessScrollListener extends EndlessRecyclerScrollListener {
    final Search.SearchFragment search;

    SearchEndlessScrollListener(Search.SearchFragment search, LinearLayoutManager linearLayoutManager) {
        super(linearLayoutManager);
        this.search = search;
    }

    @Override
    public void onLoadMore(int page) {
        // currentPage is advanced before the request (1 becomes 2); the room chosen at the last
        // submit goes along with it.
        search.new SearchTask(search.searchView.getQuery().toString(), ++search.currentPage, search.lastRoomId, search.lastRoom, search.getActivity()).execute();
    }
}
