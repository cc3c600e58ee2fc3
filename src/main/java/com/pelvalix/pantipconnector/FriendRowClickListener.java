/*
 * Opens the Profile screen for a tapped friend row. It reads that row's JSON object from the
 * fragment's items array and passes its mid, name and avatar as intent extras. The row's avatar
 * and name views become shared elements of the transition into the new screen. Any failure, such
 * as a missing key or a bad index, is reported through MyApplication.showError with the code
 * "053".
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

class FriendRowClickListener implements AdapterView.OnItemClickListener {
    final Friend.FriendListFragment friendFragment;

    FriendRowClickListener(Friend.FriendListFragment friendListFragment) {
        this.friendFragment = friendListFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The list position is one ahead of the items index: position 1 reads index 0, and
            // position 0 gives index -1. JSONArray.getJSONObject rejects -1 with an exception,
            // which the catch below reports.
            JSONObject currentJSONObject = this.friendFragment.items.getJSONObject(position - 1);
            String userName = currentJSONObject.getString("name");
            // A row whose name equals getString(R.string.txt_not_found) opens nothing.
            if (userName.equals(this.friendFragment.getString(R.string.txt_not_found))) {
                return;
            }
            Intent profileIntent = new Intent(this.friendFragment.getActivity(), Profile.class);
            profileIntent.putExtra("profile_id", currentJSONObject.getString("mid"));
            profileIntent.putExtra("username", currentJSONObject.getString("name"));
            profileIntent.putExtra("avatar", currentJSONObject.getString("avatar"));
            // The transition names "transition_icon" and "transition_title" tie these two row
            // views to matching views in the started activity for the shared-element animation.
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this.friendFragment.getActivity(),
                    Pair.create(view.findViewById(R.id.image_avatar), "transition_icon"),
                    Pair.create(view.findViewById(R.id.friend_name), "transition_title")
            ).toBundle();
            MyApplication.startActivityWithOptions(this.friendFragment.getActivity(), profileIntent, bundle);
        } catch (Exception e) {
            MyApplication.showError(e, "053");
        }
    }
}
