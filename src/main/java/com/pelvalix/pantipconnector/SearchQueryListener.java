package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;
import android.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final Search.SearchFragment search;

    SearchQueryListener(Search.SearchFragment search) {
        this.search = search;
    }

    /**
     * Searches page 1 in the room checked on the options page. Returning true consumes the
     * submit, so SearchView starts no default search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        RadioGroup roomGroup = Search.optionsFragment.roomGroup;
        search.lastRoom = roomGroup.findViewById(roomGroup.getCheckedRadioButtonId()).getTag().toString();
        search.new SearchTask(query, 1, search.lastRoomId, search.lastRoom, search.getActivity()).execute();
        search.searchView.clearFocus();
        return true;
    }

    /**
     * False leaves text changes to SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
