/*
 * Opens the Display screen for a topic tapped in the Offline list. It reads the topic id and name
 * from the host's topics JSON array at the tapped position, adds an "offline" extra, and shares
 * the tapped row view with the new screen as a scene transition.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class OfflineItemClickListener implements AdapterView.OnItemClickListener {
    final Offline offline;

    OfflineItemClickListener(final Offline offlineHost) {
        offline = offlineHost;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        try {
            final Intent intent = new Intent(offline.getApplication(), Display.class);
            final String topicid = offline.topics.getJSONObject(position).getString("topic_id");
            // A blank topic id means there is nothing to open, so the tap is ignored.
            if (topicid.equals(""))
                return;
            intent.putExtra("topic_id", topicid);
            intent.putExtra("offline", "");
            intent.putExtra("title", offline.topics.getJSONObject(position).getString("topic_name"));
            final android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(offline,
                    android.support.v4.util.Pair.create(v, "transition_background"));
            MyApplication.startActivityRespectingAnimation(offline, intent, options.toBundle());
        } catch (final Exception e) {
            // Any failure, such as a position past the end of topics, is reported with code 073
            // instead of crashing.
            MyApplication.showError(e, "073");
        }
    }
}
