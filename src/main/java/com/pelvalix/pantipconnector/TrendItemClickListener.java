/*
 * Item click handler for TrendFragment's list. It recolours the tapped title and then opens
 * Display with the topic id and title found at the same index, using a shared-element transition
 * started through MyApplication.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

// เปิดหน้าจอแสดงเนื้อหาของหัวข้อใหม่ / Open a new topic content activity
class TrendItemClickListener implements AdapterView.OnItemClickListener {
    final TrendFragment fragment;

    TrendItemClickListener(TrendFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Positions are shifted by one because TrendFragment adds a padding header row, so topicIds
     * and topicTitles are read with the shifted index.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Skip the padding header row
        index = index - 1;
        try {
            // The row may lack this view, so title can be null; the recolouring is then skipped.
            TextView title = view.findViewById(R.id.recommend_topic_name);
            // The tapped title takes the read colour at once, before the new screen opens.
            if (title != null)
                title.setTextColor(MainActivity.disabledTagColor);
            Intent intent = new Intent(fragment.getActivity(), Display.class);
            // topicIds and topicTitles must stay the same length and order, because one shifted
            // index reads both.
            intent.putExtra("topic_id", fragment.topicIds.get(index));
            intent.putExtra("title", fragment.topicTitles.get(index));
            // These transition names pair the views with same-named views in Display for the
            // shared-element animation.
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), Pair.create(title, "transition_title"), Pair.create(view, "transition_background"));
            // The bundle carries the transition; how it is applied is left to
            // startActivityRespectingAnimation.
            MyApplication.startActivityRespectingAnimation(fragment.getActivity(), intent, optionsCompat.toBundle());
        } catch (Exception ex) {
            // Any failure, including the header row's index of -1, is reported with code 104.
            MyApplication.showError(ex, "104");
        }
    }
}
