/*
 * Sends both live typing and submitted queries to Bookmark.filterBookmarks, so the bookmark list
 * is filtered again on every keystroke as well as on submit.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.SearchView;

// ค้นหาที่คั่นหนังสือ / Search bookmark
class BookmarkSearchListener implements SearchView.OnQueryTextListener {
    final Bookmark bookmark;

    BookmarkSearchListener(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        bookmark.filterBookmarks(newText);
        // Returning false lets the SearchView also run its default action.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        bookmark.filterBookmarks(query);
        return false;
    }
}
