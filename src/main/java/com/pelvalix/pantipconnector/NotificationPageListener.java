/*
 * Keeps the Notification activity's page state and labels in step with its ViewPager. Scroll
 * callbacks record the page index and pixel offset that NotificationSwipeFilter reads to decide
 * whether a swipe belongs to the pager. Page selection swaps the title text and the options menu
 * item's label.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

class NotificationPageListener extends ViewPager.SimpleOnPageChangeListener {
    final Notification activity;
    final TextView title;

    NotificationPageListener(Notification activity, TextView title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a drag is under way, position is the leftmost page on screen. selectedTab can
        // therefore lag the page being revealed until scrolling settles.
        activity.selectedTab = position;
        activity.pageScrollOffset = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 shows OPTIONS as the title and OK on the menu item, and every other page swaps
        // them back. optionsItem is null-checked because it may not exist yet.
        if (position == 1) {
            if (activity.optionsItem != null) activity.optionsItem.setTitle(activity.getString(R.string.txt_ok));
            title.setText("OPTIONS");
        }
        else {
            if (activity.optionsItem != null) activity.optionsItem.setTitle("OPTIONS");
            title.setText(activity.getString(R.string.title_activity_notification));
        }
    }
}
