/*
 * Toggles the detail_container card of the new2 activity between two fixed heights and swaps the
 * clicked ImageButton's icon to match.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageButton;

class DetailToggleClickListener implements View.OnClickListener {
    final new2 activity;
    final int expandedHeight;
    final int collapsedHeight;

    DetailToggleClickListener(new2 newTopicActivity, int _expandedHeight, int _collapsedHeight) {
        this.activity = newTopicActivity;
        this.expandedHeight = _expandedHeight;
        this.collapsedHeight = _collapsedHeight;
    }

    @Override
    public void onClick(View v) {
        MyApplication.animateClickedView(v);
        CardView detailContainer = activity.findViewById(R.id.detail_container);
        ImageButton toggleButton = (ImageButton) v;
        // Only an exact match with expandedHeight counts as expanded; any other height, including
        // the starting one, leads to expanding. With expandedHeight 600 and collapsedHeight 200,
        // height 600 becomes 200 and height 200 becomes 600.
        if (detailContainer.getLayoutParams().height == expandedHeight) {
            // Collapsing also hides the image container, but expanding does not show it again.
            if (activity.imageContainer.getVisibility() == View.VISIBLE) {
                activity.imageContainer.setVisibility(View.GONE);
            }
            detailContainer.getLayoutParams().height = collapsedHeight;
            detailContainer.setMinimumHeight(collapsedHeight);
            toggleButton.setImageResource(R.drawable.appbar_collapse);
        }
        else {
            detailContainer.getLayoutParams().height = expandedHeight;
            detailContainer.setMinimumHeight(expandedHeight);
            toggleButton.setImageResource(R.drawable.appbar_expand);
        }
    }
}
