/*
 * Records that a room-list group was collapsed by writing false to its expand flag in the shared
 * settings, mirroring GroupExpandListener, which writes true.
 */
package com.pelvalix.pantipconnector;

import android.widget.ExpandableListView;

class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    final MainActivity.RoomListFragment hostRoomListFragment;

    GroupCollapseListener(MainActivity.RoomListFragment hostRoomListFragment) {
        this.hostRoomListFragment = hostRoomListFragment;
    }

    public void onGroupCollapse(int groupPosition) {
        // Position 0 is the favorites header; every other position shares the single room header
        // key.
        if (groupPosition == 0) {
            MyApplication.settingsEditor.putBoolean("header_fav_is_expand", false);
        } else {
            MyApplication.settingsEditor.putBoolean("header_room_is_expand", false);
        }
        MyApplication.settingsEditor.apply();
    }
}
