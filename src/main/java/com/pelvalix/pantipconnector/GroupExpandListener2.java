/*
 * Records in preferences that a forum list group was expanded. Group 0 sets
 * "header_tag_fav_is_expand" to true, any other group sets "header_tag_disable_is_expand" to true,
 * and the edit is applied straight away.
 */
package com.pelvalix.pantipconnector;

import android.widget.ExpandableListView;

class GroupExpandListener2 implements ExpandableListView.OnGroupExpandListener {
    final MainActivity.ForumFragment hostForumFragment;

    GroupExpandListener2(MainActivity.ForumFragment forumFragment) {
        this.hostForumFragment = forumFragment;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Only position 0 is singled out, so position 2 or higher would also write the second key.
        if (groupPosition == 0) {
            MyApplication.settingsEditor.putBoolean("header_tag_fav_is_expand", true);
        } else {
            MyApplication.settingsEditor.putBoolean("header_tag_disable_is_expand", true);
        }
        MyApplication.settingsEditor.apply();
    }
}
