/*
 * On submit, runs the owning fragment's SearchAutocompleteTask with the query and clears the
 * search view's focus. Returning false from both callbacks lets the SearchView perform its default
 * handling.
 */
package com.pelvalix.pantipconnector;

import android.widget.SearchView;

class FriendSearchListener implements SearchView.OnQueryTextListener {
    final Friend.FriendSearchFragment owner;

    FriendSearchListener(Friend.FriendSearchFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.owner.new SearchAutocompleteTask().execute(query);
        Friend.searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }
}
