package com.pelvalix.pantipconnector;

import android.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final Search.SearchFragment search;

    SearchQueryListener(Search.SearchFragment search) {
        this.search = search;
    }

    /**
     * Returning true consumes the submit, so SearchView starts no default search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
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
