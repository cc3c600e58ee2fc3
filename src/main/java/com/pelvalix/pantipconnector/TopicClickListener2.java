/*
 * Opens the topic behind a tapped list card. It first marks the card as read by dimming its
 * images, greying the title and hiding the new-comment badge. It then looks up the card's JSON
 * entry by layout position in the adapter's array and launches Display with the topic id and title
 * and a shared-element transition. Entries without _id, such as the not-found placeholder, only
 * get the visual change.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

class TopicClickListener2 implements View.OnClickListener {
    final TopicListFragment.TopicAdapter.TopicHolder holder;
    final TopicListFragment.TopicAdapter adapter;

    TopicClickListener2(TopicListFragment.TopicAdapter.TopicHolder holder, TopicListFragment.TopicAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The layout position matches the index in adapter.topics because the padding placeholder
        // and ad slots are entries in that same array.
        int position = adapter.fragment.topicList.getChildLayoutPosition(v);
        MyApplication.dimImages((ImageView) v.findViewById(R.id.cover_img), (ImageView) v.findViewById(R.id.topic_icon));
        final TextView topicName = v.findViewById(R.id.topic_name);
        topicName.setTextColor(MainActivity.disabledTagColor);
        if (v.findViewById(R.id.comment_diff).getVisibility() == View.VISIBLE)
            v.findViewById(R.id.comment_diff).setVisibility(View.GONE);
        try {
            JSONObject item = adapter.topics.getJSONObject(position);
            if (item.has("_id")) {
                Intent intent = new Intent(adapter.fragment.getActivity(), Display.class);
                intent.putExtra("topic_id", item.getString("_id"));
                intent.putExtra("title", item.getString("disp_topic"));
                // The card and its title are paired with the names transition_background and
                // transition_title, so the started screen can animate views carrying those names.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(adapter.fragment.getActivity(),
                        android.support.v4.util.Pair.create(v, "transition_background"),
                        android.support.v4.util.Pair.create(topicName, "transition_title"));
                MyApplication.startActivityWithOptions(adapter.fragment.getActivity(), intent, options.toBundle());
            }
        } catch (Exception e) {
            MyApplication.showError(e, "101");
        }
    }
}
