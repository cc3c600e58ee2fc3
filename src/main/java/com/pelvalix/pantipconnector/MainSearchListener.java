/*
 * Sends each SearchView query change and submission to searchTags on the static
 * MainActivity.forumFragment.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.SearchView;

class MainSearchListener implements SearchView.OnQueryTextListener {
    final MainActivity activity;

    MainSearchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // When forumFragment is null, the query is dropped and a short "error" toast is shown
        // instead.
        if (MainActivity.forumFragment != null) {
            MainActivity.forumFragment.searchTags(s);
        }
        else {
            MyApplication.showShortToast("error");
        }

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        if (MainActivity.forumFragment != null) {
            MainActivity.forumFragment.searchTags(s);
        }
        else {
            MyApplication.showShortToast("error");
        }

        return false;
    }
}
