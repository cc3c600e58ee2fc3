/*
 * Launches TopicList from the forum fragment's tag list, passing the clicked entry's url.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens TopicList for the clicked entry of MainActivity.shownTags. The click position indexes
 * that array directly, so its order must match the list shown.
 */
class TopicItemClickListener2 implements AdapterView.OnItemClickListener {
    final MainActivity.ForumFragment owner;

    TopicItemClickListener2(MainActivity.ForumFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> tagListView, View v, int position, long id) {
        try {
            // Entries without a url do nothing when tapped.
            if (!MainActivity.shownTags.getJSONObject(position).has("url"))
                return;
            Intent intent = new Intent(owner.activity, TopicList.class);
            intent.putExtra("url", MainActivity.shownTags.getJSONObject(position).getString("url"));
            // With enable_animation4 on, which is the default, the tag_name view animates into
            // TopicList as the shared element named transition_title. Otherwise only a plain scene
            // transition is used.
            ActivityOptionsCompat option = MyApplication.settings.getBoolean("enable_animation4", true) ? ActivityOptionsCompat.makeSceneTransitionAnimation(owner.activity, android.support.v4.util.Pair.create(v.findViewById(R.id.tag_name), "transition_title")) : ActivityOptionsCompat.makeSceneTransitionAnimation(owner.activity);
            MyApplication.startActivityWithOptions(owner.activity, intent, option.toBundle());
        } catch (Exception e) {
            // A position outside shownTags throws JSONException and lands here as error 025.
            MyApplication.showError(e, "025");
        }
    }
}
