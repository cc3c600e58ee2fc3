/*
 * Records that a room-list group was expanded by writing true to its expand flag in the shared
 * settings, mirroring GroupCollapseListener, which writes false.
 */
package com.pelvalix.pantipconnector;

import android.widget.ExpandableListView;

class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    final MainActivity.RoomListFragment hostRoomListFragment;

    GroupExpandListener(MainActivity.RoomListFragment hostRoomListFragment) {
        this.hostRoomListFragment = hostRoomListFragment;
    }

    public void onGroupExpand(int groupPosition) {
        // Position 0 is the favorites header; every other position shares the single room header
        // key.
        if (groupPosition == 0) {
            MyApplication.settingsEditor.putBoolean("header_fav_is_expand", true);
        } else {
            MyApplication.settingsEditor.putBoolean("header_room_is_expand", true);
        }
        MyApplication.settingsEditor.apply();
    }
}
