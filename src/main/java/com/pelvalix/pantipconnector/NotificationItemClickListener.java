/*
 * Opens the Display screen for a tapped notification. The row's JSON object comes from the static
 * Notification.notifications array at the same position, and its topic_id, scroll and topic_name
 * go into the intent as extras. The whole row and its topic name view become shared elements of
 * the transition. Errors are only printed as a stack trace.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

class NotificationItemClickListener implements AdapterView.OnItemClickListener {
    final Notification.NotificationListFragment notificationFragment;

    NotificationItemClickListener(Notification.NotificationListFragment notificationListFragment) {
        this.notificationFragment = notificationListFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent displayIntent = new Intent(this.notificationFragment.getActivity(), Display.class);
            // There is no offset here, unlike the friend list: position 0 reads index 0.
            JSONObject clickedObject = Notification.notifications.getJSONObject(position);
            String topicID = clickedObject.getString("topic_id");
            // A row with an empty topic_id is ignored, and the intent built above is dropped
            // before any extra is set.
            if (topicID.equals("")) {
                return;
            }
            displayIntent.putExtra("topic_id", topicID);
            displayIntent.putExtra("scroll", clickedObject.getString("scroll"));
            displayIntent.putExtra("title", clickedObject.getString("topic_name"));
            // The row itself takes "transition_background" and its topic_name view takes
            // "transition_title" for the shared-element animation.
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this.notificationFragment.getActivity(),
                    Pair.create(view, "transition_background"),
                    Pair.create(view.findViewById(R.id.topic_name), "transition_title")
            ).toBundle();
            MyApplication.startActivityRespectingAnimation(this.notificationFragment.getActivity(), displayIntent, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
