/*
 * Records in preferences that a forum list group was collapsed. Group 0 sets
 * "header_tag_fav_is_expand" to false, any other group sets "header_tag_disable_is_expand" to
 * false, and the edit is applied straight away.
 */
package com.pelvalix.pantipconnector;

import android.widget.ExpandableListView;

class GroupCollapseListener2 implements ExpandableListView.OnGroupCollapseListener {
    final MainActivity.ForumFragment hostForumFragment;

    GroupCollapseListener2(MainActivity.ForumFragment forumFragment) {
        this.hostForumFragment = forumFragment;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Only position 0 is singled out, so position 2 or higher would also write the second key.
        if (groupPosition == 0) {
            MyApplication.settingsEditor.putBoolean("header_tag_fav_is_expand", false);
        } else {
            MyApplication.settingsEditor.putBoolean("header_tag_disable_is_expand", false);
        }
        MyApplication.settingsEditor.apply();
    }
}
