/*
 * Opens a recommended topic in the Display activity when its row is tapped. It passes the topic id
 * and title, and animates the row and its title as shared elements.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONObject;

class TopicClickListener implements AdapterView.OnItemClickListener {

    final Recommend.TopicFragment host;

    TopicClickListener(Recommend.TopicFragment host) {
        this.host = host;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int position,
                            long id) {
        try {
            // position indexes the shared topics array directly. A position outside it throws, and
            // the error is reported with code "094".
            JSONObject topic = Recommend.TopicFragment.topics.getJSONObject(position);
            // Rows without topic_id open nothing and keep their title colour.
            if (!topic.has("topic_id")) {
                return;
            }
            ((TextView) v.findViewById(R.id.recommend_topic_name)).setTextColor(MainActivity.disabledTagColor);
            Intent intent = new Intent(host.activity, Display.class);
            intent.putExtra("topic_id", topic.getString("topic_id"));
            intent.putExtra("title", topic.getString("topic_name"));

            // The row and its title are paired with the names transition_background and
            // transition_title. The Display layout has to use the same transition names for the
            // shared-element animation to match them.
            android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                    host.activity,
                    android.support.v4.util.Pair.create(v, "transition_background"),
                    android.support.v4.util.Pair.create(v.findViewById(R.id.recommend_topic_name), "transition_title")
            );
            MyApplication.startActivityRespectingAnimation(host.activity, intent, options.toBundle());
        } catch (Exception e) {
            MyApplication.showError(e, "094");
        }
    }
}
