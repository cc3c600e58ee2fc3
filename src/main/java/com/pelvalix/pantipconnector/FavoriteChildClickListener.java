/*
 * Turns a tap on a child row of the room list into an activity launch. The row's key is looked up
 * in MainActivity.groupedRooms by group name and child index. Fixed "is_more_fav_" keys open
 * feature screens, and a few of those need a login. Any other key is parsed as a room entry and
 * opens TopicList. Where the row's icon and title views are picked up, they become shared elements
 * of the scene transition.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;

class FavoriteChildClickListener implements ExpandableListView.OnChildClickListener {
	final MainActivity.RoomListFragment fragment;

	FavoriteChildClickListener(MainActivity.RoomListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onChildClick(ExpandableListView lv, View v, int groupPosition, int childPosition, long id) {
		Intent intent;
		// These stay null for the two profile shortcuts, which then launch with a plain scene
		// transition instead of shared elements.
		View iconView = null;
		View titleView = null;
		View countLabel = v.findViewById(R.id.count);
		// A visible count badge is hidden once its row is tapped.
		if(countLabel.getVisibility() == View.VISIBLE)
			countLabel.setVisibility(View.GONE);
		// groupNames turns the group index into a key of groupedRooms, and that key's list is
		// indexed by child position.
		String roomName = MainActivity.groupedRooms.get(MainActivity.groupNames.get(groupPosition)).get(childPosition);
		// Keys are compared with equals, so only an exact, case-sensitive match selects a
		// shortcut.
		if(roomName.equals("is_more_fav_history")) {
			intent = new Intent(fragment.activity, History.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_mytopic")) {
			// The three personal shortcuts read the stored "is_login" flag, which defaults to
			// false. When it is not set, they show the login dialog and consume the click without
			// starting anything.
			if(MyApplication.settings.getBoolean("is_login", false)) {
				intent = new Intent(fragment.activity, Profile.class);
				// The "goown" extra here, versus "gorep" in the next branch, marks the request.
				// The user's id, name and avatar come from settings, each defaulting to an empty
				// string.
				intent.putExtra("goown", true);
				intent.putExtra("profile_id", MyApplication.settings.getString("user_id", ""));
				intent.putExtra("username", MyApplication.settings.getString("username", ""));
				intent.putExtra("avatar", MyApplication.settings.getString("profile_image", ""));
			} else {
				MyApplication.showLoginRequiredDialog(fragment.activity);
				return true;
			}
		} else if(roomName.equals("is_more_fav_myrep")) {
			if(MyApplication.settings.getBoolean("is_login", false)) {
				intent = new Intent(fragment.activity, Profile.class);
				intent.putExtra("gorep", true);
				intent.putExtra("profile_id", MyApplication.settings.getString("user_id", ""));
				intent.putExtra("username", MyApplication.settings.getString("username", ""));
				intent.putExtra("avatar", MyApplication.settings.getString("profile_image", ""));
			} else {
				MyApplication.showLoginRequiredDialog(fragment.activity);
				return true;
			}
		} else if(roomName.equals("is_more_fav_message")) {
			if(MyApplication.settings.getBoolean("is_login", false)) {
				intent = new Intent(fragment.activity, Message.class);
				iconView = v.findViewById(R.id.list_item_icon);
				titleView = v.findViewById(R.id.list_item);
			} else {
				MyApplication.showLoginRequiredDialog(fragment.activity);
				return true;
			}
		} else if(roomName.equals("is_more_fav_notification")) {
			intent = new Intent(fragment.activity, Notification.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_pick")) {
			intent = new Intent(fragment.activity, PantipPick.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_trend")) {
			intent = new Intent(fragment.activity, PantipTrend.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_hot")) {
			intent = new Intent(fragment.activity, HotTopic.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_recommend")) {
			intent = new Intent(fragment.activity, Recommend.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_club")) {
			intent = new Intent(fragment.activity, Club.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_bookmark")) {
			intent = new Intent(fragment.activity, Bookmark.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else if(roomName.equals("is_more_fav_search")) {
			intent = new Intent(fragment.activity, Search2.class);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		} else {
			// Room entries are stored as "name:=:...:=:url"
			String[] roomParts = roomName.split(":=:");
			intent = new Intent(fragment.activity, TopicList.class);
			// Index 0 is the name and index 2 is the URL. An entry with fewer than three parts
			// throws ArrayIndexOutOfBoundsException. For example, "News:=:x:=:/forum/news" opens
			// TopicList with name "News" and url "/forum/news".
			intent.putExtra("name", roomParts[0]);
			intent.putExtra("url", roomParts[2]);
			iconView = v.findViewById(R.id.list_item_icon);
			titleView = v.findViewById(R.id.list_item);
		}
		ActivityOptionsCompat compat;
		// When both views are found and "enable_animation4" is true (the default), the icon, the
		// title and the whole row are paired with the target's transition names. Otherwise a scene
		// transition without shared elements is used.
		if(iconView != null && titleView != null) {
			if(MyApplication.settings.getBoolean("enable_animation4", true))
				compat = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.activity, Pair.create(iconView, "transition_icon"), Pair.create(titleView, "transition_title"), Pair.create(v, "transition_background"));
			else
				compat = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.activity);
			MyApplication.startActivityWithOptions(fragment.activity, intent, compat.toBundle());
		} else
			MyApplication.startActivityWithOptions(fragment.activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.activity).toBundle());
		// Every branch, including the login-required ones, reports the click as handled.
		return true;
	}
}
