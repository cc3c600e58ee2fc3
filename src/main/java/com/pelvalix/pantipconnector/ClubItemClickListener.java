/*
 * Opens the topic list for a tapped club row. The URL and name come from the same index of
 * ClubListFragment's parallel urls and titles lists, and TopicList is started with a scene
 * transition.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ClubItemClickListener implements AdapterView.OnItemClickListener {
    final ClubListFragment owner;

    ClubItemClickListener(ClubListFragment parent) {
        owner = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int p, long l) {
        // Clicked positions run one ahead of the lists, so p = 1 reads entry 0. With p = 0,
        // get(-1) throws, and the catch reports it under code "106".
        int position = p - 1;
        try {
            Intent intent = new Intent(owner.getActivity(), TopicList.class);
            intent.putExtra("url", owner.urls.get(position));
            intent.putExtra("name", owner.titles.get(position));

            android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(owner.getActivity());
            MyApplication.startActivityWithOptions(owner.getActivity(), intent, options.toBundle());
        } catch (Exception e) {
            MyApplication.showError(e, "106");
        }
    }
}
