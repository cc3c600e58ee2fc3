/*
 * Opens the Profile screen for a tapped friend-search result. It passes the result's mid, label
 * and avatar as extras and animates the avatar and name as shared elements. A row whose label
 * equals the not-found text does nothing, and after a launch Friend.refreshPending is set.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

import android.support.v4.util.Pair;

class FriendSearchResultClickListener implements AdapterView.OnItemClickListener {
    final Friend.FriendSearchFragment resultsFragment;

    FriendSearchResultClickListener(final Friend.FriendSearchFragment resultsFragment) {
        this.resultsFragment = resultsFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The clicked position indexes the fragment's results array directly, so that array
            // must stay in the same order as the list's rows.
            JSONObject friendinfo = this.resultsFragment.results.getJSONObject(position);
            String user_name = friendinfo.getString("label");
            // The not-found entry is stored as an ordinary result, so its label is what marks it
            // as non-clickable.
            if (!user_name.equals(this.resultsFragment.getString(R.string.txt_not_found))) {
                Intent intent = new Intent(this.resultsFragment.getActivity(), Profile.class);
                intent.putExtra("profile_id", friendinfo.getString("mid"));
                intent.putExtra("username", friendinfo.getString("label"));
                intent.putExtra("avatar", friendinfo.getString("avatar"));

                // The transition names must match those on the Profile screen's views for the
                // shared-element animation to pair them.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.resultsFragment.getActivity(),
                        Pair.create(view.findViewById(R.id.image_avatar), "transition_icon"),
                        Pair.create(view.findViewById(R.id.friend_name), "transition_title"));
                MyApplication.startActivityWithOptions(this.resultsFragment.getActivity(), intent, options.toBundle());
                Friend.refreshPending = true;
            }
        } catch (Exception e) {
            // A missing key or a bad index in the JSON is reported with code 050 instead of
            // crashing the click.
            MyApplication.showError(e, "050");
        }

    }
}
