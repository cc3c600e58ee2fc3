package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.ExpandableListView;

import android.support.v4.util.Pair;

class TagChildClickListener implements ExpandableListView.OnChildClickListener {
    final MainActivity.ForumFragment owner;

    TagChildClickListener(MainActivity.ForumFragment objForumFragment) {
        this.owner = objForumFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        String group = MainActivity.ForumFragment.groupHeaders.get(groupPosition);
        String tagstr = MainActivity.ForumFragment.groupChildren.get(group).get(childPosition);

        // These two texts are skipped here and in the context menu, so they never open a list.
        if (!tagstr.equals("ไม่มี") && !tagstr.equals("โปรด login เพื่อใช้ function นี้")) {
            Intent groupIntent = new Intent(this.owner.activity, TopicList.class);
            groupIntent.putExtra("name", tagstr);
            // The tag text is appended to the path as is, without encoding.
            groupIntent.putExtra("url", "/tag/" + tagstr);

            // The shared-title animation stays on unless "enable_animation4" was saved as false.
            boolean enableAnimation = MyApplication.settings.getBoolean("enable_animation4", true);
            ActivityOptionsCompat options = enableAnimation ?
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this.owner.activity, Pair.create(view.findViewById(R.id.tag_name), "transition_title"))
                    : ActivityOptionsCompat.makeSceneTransitionAnimation(this.owner.activity);
            MyApplication.startActivityWithOptions(this.owner.activity, groupIntent, options.toBundle());
        }
        // Always true, so the click counts as handled even for the skipped texts.
        return true;
    }
}
