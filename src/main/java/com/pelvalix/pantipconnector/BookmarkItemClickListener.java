package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

// คลิกเลือกกระทู้ เพื่อเปิดอ่าน / Which topic the user would like to open
class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
    final Bookmark bookmark;

    BookmarkItemClickListener(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // When the topic is clicked, open it
        try {
            // Call start web view activity
            Intent intent = new Intent(bookmark.getApplication(), Display.class);
            // No header offset here: index maps straight into filteredBookmarks, and a missing key
            // throws and is reported as 013.
            JSONObject bookmarkObj = bookmark.filteredBookmarks.getJSONObject(index);
            String topicId = bookmarkObj.getString("topic_id");
            // A bookmark with an empty topic_id is ignored and nothing opens.
            if (topicId.equals("")) return;

            // bookmark_location is passed along as the string extra scroll.
            intent.putExtra("scroll", bookmarkObj.getString("bookmark_location"));
            intent.putExtra("topic_id", topicId);
            intent.putExtra("title", bookmarkObj.getString("topic_name"));

            // The club_name view serves as the transition_title shared element.
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(bookmark, Pair.create(view, "transition_background"), Pair.create(view.findViewById(R.id.club_name), "transition_title"));
            MyApplication.startActivityRespectingAnimation(bookmark, intent, optionsCompat.toBundle());
        } catch (Exception e) {
            MyApplication.showError(e, "013");
        }
    }
}
