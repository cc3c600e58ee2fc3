/*
 * Opens the tapped recommended topic in Display with a shared-element transition. It maps the list
 * position back to the fragment's topicIds and titles and greys the tapped title first.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class RecommendItemClickListener implements AdapterView.OnItemClickListener {

    final RecommendFragment recommendFragment;

    RecommendItemClickListener(final RecommendFragment recommendFragment) {
        this.recommendFragment = recommendFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long rowId) {
        // skip the padding header row
        position--;
        if (view != null) {
            // The title is greyed before any check, even for the not-found row, which opens
            // nothing.
            TextView nameText = view.findViewById(R.id.recommend_topic_name);
            if (nameText != null)
                nameText.setTextColor(MainActivity.disabledTagColor);
        }
        try {
            // An empty id marks the not-found row. A tap on the header becomes position -1, and
            // get(-1) throws, which is reported as code 100.
            if (recommendFragment.topicIds.get(position).equals(""))
                return;
            Intent topicPage = new Intent(recommendFragment.getActivity(),
                    Display.class);
            topicPage.putExtra("topic_id", recommendFragment.topicIds.get(position));
            topicPage.putExtra("title", recommendFragment.titles.get(position));
            // The title and the row are linked to "transition_title" and "transition_background"
            // for the shared-element animation into Display.
            android.support.v4.app.ActivityOptionsCompat opts = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                    recommendFragment.getActivity()
                    , android.support.v4.util.Pair.create
                            (view.findViewById(R.id.recommend_topic_name), "transition_title")
                    , android.support.v4.util.Pair.create
                            (view, "transition_background")
            );
            MyApplication.startActivityRespectingAnimation(
                    recommendFragment.getActivity(), topicPage, opts.toBundle());
        } catch (Exception e) {
            MyApplication.showError(e, "100");
        }
    }
}
