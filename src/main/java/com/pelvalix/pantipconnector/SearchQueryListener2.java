/*
 * Starts a fresh search when a query is submitted. It empties the host's results, takes the room
 * tag from the options fragment, resets paging, logs a "search" analytics event and runs
 * SearchTask for page 1.
 */
package com.pelvalix.pantipconnector;

import android.os.Bundle;
import android.widget.SearchView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;

class SearchQueryListener2 implements SearchView.OnQueryTextListener {

    final Search2.SearchFragment search;

    SearchQueryListener2(final Search2.SearchFragment search) {
        this.search = search;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            ((Search2) search.hostActivity).searchResults = new JSONArray();
            search.resultAdapter.notifyDataSetChanged();
            // The tag is read once here, so later pages loaded by SearchEndlessScrollListener2
            // stay in the same room even if the options change.
            search.searchRoomTag = Search2.optionsFragment.getSelectedRoomTag();
            // With the counter reset to 1, the scroll listener's pre-increment asks for page 2
            // next.
            search.currentPage = 1;
            search.hasNextPage = true;
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(search.getActivity());
            Bundle params = new Bundle();
            params.putString("search_term", query);
            analytics.logEvent("search", params);
            search.new SearchTask(query, 1, search.searchRoomTag, search.getActivity())
                    .execute();
            search.searchView.clearFocus();
        } catch (Exception e) {
            MyApplication.showError(e, "E201");
        }
        // Returning true tells the SearchView the submit was handled here, so it takes no default
        // action of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the view's default handling; nothing is searched until
        // submit.
        return false;
    }
}
