/*
 * Keeps favorites in step with room checkboxes: a click adds the room's tag to the favorites when
 * the box is now checked and removes it otherwise.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CheckBox;

class TagCheckListener implements View.OnClickListener {
    final MainActivity.RoomListFragment hostRoomListFragment;

    TagCheckListener(MainActivity.RoomListFragment hostRoomListFragment) {
        this.hostRoomListFragment = hostRoomListFragment;
    }

    public void onClick(View v) {
        // Assumes it is attached only to CheckBox views carrying a non-null tag, whose text names
        // the entry.
        CheckBox cb = (CheckBox) v;
        String tagString = v.getTag().toString();
        if (cb.isChecked()) {
            hostRoomListFragment.addFavoriteEntry(tagString);
        } else {
            hostRoomListFragment.removeFavoriteEntry(tagString);
        }
    }
}
