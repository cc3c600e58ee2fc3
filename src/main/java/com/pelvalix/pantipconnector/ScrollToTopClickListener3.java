package com.pelvalix.pantipconnector;

import android.view.View;

class ScrollToTopClickListener3 implements View.OnClickListener {
    final TopicListFragment fragment;

    ScrollToTopClickListener3(TopicListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.fab.a();

        if (fragment.layoutManager.G() > 50) {
            fragment.topicList.h(0);
        } else {
            fragment.topicList.i(0);
        }
    }
}
