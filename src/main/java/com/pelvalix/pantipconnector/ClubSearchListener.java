/*
 * Forwards every SearchView query edit and submission to Club.filterClubs, so typing and
 * submitting filter the same way.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.SearchView;

class ClubSearchListener implements SearchView.OnQueryTextListener {
    final Club club;

    ClubSearchListener(Club clubActivity) {
        this.club = clubActivity;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        this.club.filterClubs(s);
        // Returning false keeps the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        this.club.filterClubs(s);
        return false;
    }
}
