/*
 * Keeps Message in step with its ViewPager. Each scroll callback stores the current page and pixel
 * offset in Message's fields. Selecting a page brings back a hidden header and hides the current
 * fragment's floating button if it is showing.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

class MessagePageChangeListener implements ViewPager.OnPageChangeListener {
    final Message message;

    MessagePageChangeListener(Message message) {
        this.message = message;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        message.pagerScrollPage = position;
        message.pagerScrollOffsetPixels = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(final int position) {
        if (message.isHeaderHidden())
            message.showHeader();
        final Fragment fragment = message.getCurrentFragment();
        if (fragment != null) {
            // The current fragment must be a MessageListFragment, or this cast throws
            // ClassCastException.
            final Message.MessageListFragment listFragment = (Message.MessageListFragment) fragment;
            if (listFragment.fab != null && listFragment.fab.isShown())
                listFragment.fab.hide();
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }
}
