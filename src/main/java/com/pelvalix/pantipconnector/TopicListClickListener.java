/*
 * Item click handler for TagListFragment's list. It builds a TopicList intent from the tag's link
 * and name at the same index and starts it with a scene transition through MyApplication.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the TopicList of the tapped tag. Click positions run one ahead of tagLinks and tagNames
 * because of the padding header.
 */
class TopicListClickListener implements AdapterView.OnItemClickListener {
    final TagListFragment owner;

    TopicListClickListener(TagListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int rowPosition, long clickedRowId) {
        // Row 1 maps to index 0. The header at row 0 gives -1, which a list's get rejects, so the
        // catch reports it.
        int position = rowPosition - 1;
        try {
            Intent intent = new Intent(owner.getActivity(), TopicList.class);
            // tagLinks and tagNames must stay the same length and order, because one index reads
            // both.
            intent.putExtra("url", owner.tagLinks.get(position));
            intent.putExtra("name", owner.tagNames.get(position));

            android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(owner.getActivity());
            MyApplication.startActivityWithOptions(owner.getActivity(), intent, options.toBundle());
        } catch (Exception e) {
            // Any failure is reported with code 106, and no screen opens.
            MyApplication.showError(e, "106");
        }
    }
}
