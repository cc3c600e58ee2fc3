/*
 * Tab colorizer that returns white for every position; the TopicList it holds is not consulted.
 */
package com.pelvalix.pantipconnector;

import android.graphics.Color;

class TopicListTabColorizer implements SlidingTabLayout.TabColorizer {
    final TopicList topicList;

    TopicListTabColorizer(TopicList topicList) {
        this.topicList = topicList;
    }

    @Override
    public int getIndicatorColor(int position) {
        return Color.WHITE;
    }
}
