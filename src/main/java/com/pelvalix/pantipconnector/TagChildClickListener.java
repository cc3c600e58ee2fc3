/*
 * Opens a TopicList for a tapped tag, passing the tag text as the name and as the path /tag/<tag>.
 * The text is looked up in ForumFragment's static group headers and children lists. Either of the
 * two fixed texts listed in the check opens nothing. Returning true consumes the click in every
 * case.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.ExpandableListView;

import android.support.v4.util.Pair;

class TagChildClickListener implements ExpandableListView.OnChildClickListener {
    final MainActivity.ForumFragment owner;

    TagChildClickListener(MainActivity.ForumFragment hostForumFragment) {
        this.owner = hostForumFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        String group = MainActivity.ForumFragment.groupHeaders.get(groupPosition);
        String clickedTagText = MainActivity.ForumFragment.groupChildren.get(group).get(childPosition);

        if (!clickedTagText.equals("ไม่มี") && !clickedTagText.equals("โปรด login เพื่อใช้ function นี้")) {
            Intent tagListIntent = new Intent(this.owner.activity, TopicList.class);
            tagListIntent.putExtra("name", clickedTagText);
            tagListIntent.putExtra("url", "/tag/" + clickedTagText);

            // When enable_animation4 is on or unset, the tag name is animated as a shared element.
            // Otherwise a transition with no shared elements is used.
            boolean enableAnimation = MyApplication.settings.getBoolean("enable_animation4", true);
            ActivityOptionsCompat options = enableAnimation ?
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this.owner.activity, Pair.create(view.findViewById(R.id.tag_name), "transition_title"))
                    : ActivityOptionsCompat.makeSceneTransitionAnimation(this.owner.activity);
            MyApplication.startActivityWithOptions(this.owner.activity, tagListIntent, options.toBundle());
        }
        return true;
    }
}
