/*
 * Item click handler for the recommended rooms list. It takes the last path segment of the room's
 * URL as the room name, loads that room's topics into the topic fragment and moves the pager to
 * page 1.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

class RoomClickListener implements AdapterView.OnItemClickListener {

    final Recommend.RoomFragment recommendHost;

    RoomClickListener(Recommend.RoomFragment recommendHost) {
        this.recommendHost = recommendHost;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int position,
                            long id) {
        try {
            // position indexes the fragment's rooms array directly, so the list rows must follow
            // that array's order.
            JSONObject room = recommendHost.rooms.getJSONObject(position);
            // Rows without room_url open nothing.
            if (!room.has("room_url")) {
                return;
            }
            // For example, a room_url ending in "/tech" gives "tech". The segment "forum" is
            // replaced by "roummit".
            final String[] roomUrlSegments = room.getString("room_url").split("/");
            String clickedRoomName = roomUrlSegments[roomUrlSegments.length - 1];
            if (clickedRoomName.equals("forum")) {
                clickedRoomName = "roummit";
            }

            ((Recommend) recommendHost.activity).topicFragment.roomName = clickedRoomName;
            ((Recommend) recommendHost.activity).topicFragment.loadTopics();
            Recommend.TopicFragment.topicAdapter.furthestAnimatedRow = -1;
            Recommend.pager.setCurrentItem(1);
        } catch (Exception e) {
            // Failures, including a position outside the array, are reported with code "092".
            MyApplication.showError(e, "092");
        }
    }
}
