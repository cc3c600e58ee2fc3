/*
 * Builds the club list's long-press context menu by first storing the pressed row's layout
 * position in club.contextPosition, then adding a single item with id 0.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;

// Adds the "add to favourites" menu item
class ClubContextMenuListener implements View.OnCreateContextMenuListener {
    final Club club;

    ClubContextMenuListener(Club club) {
        this.club = club;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // getChildLayoutPosition returns RecyclerView.NO_POSITION (-1) when the view has no
        // laid-out position.
        club.contextPosition = club.recyclerView.getChildLayoutPosition(view);
        menu.add(0, 0, 0, club.getString(R.string.txt_add_fav));
    }
}
