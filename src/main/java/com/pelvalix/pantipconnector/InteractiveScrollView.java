/*
 * Scroll view that notifies a registered OnBottomReachedListener whenever a scroll leaves the
 * bottom edge of its last child at or above the bottom of the viewport.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {
    OnBottomReachedListener mListener;

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // diff is the last child's bottom minus the viewport's bottom. For example, child bottom
        // 2000, height 800 and scrollY 1200 give 0, which counts as reached. The listener fires on
        // every scroll event while at the bottom, not just once.
        View view = (View) getChildAt(getChildCount() - 1);
        // Calculate the scroll diff
        int diff = (view.getBottom() - (getHeight() + getScrollY()));

        if (diff <= 0) { // if diff is zero, then the bottom has been reached
            if (mListener != null) {
                mListener.onBottomReached();
            }
        }

        // The superclass is called only after the listener, so the listener runs before the
        // default scroll handling.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // Getters & Setters

    public OnBottomReachedListener getOnBottomReachedListener() {
        return mListener;
    }

    public void setOnBottomReachedListener(
            OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }

    /**
     * Event listener.
     */
    public interface OnBottomReachedListener {
        public void onBottomReached();

    }
}
