// Stands in for SwipeBack (com.hannesdorfmann.swipeback), which no registry serves: a view that holds an
// activity's content and slides it with a horizontal drag from the left edge.
package com.hannesdorfmann.swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBack extends FrameLayout {

    // The content slides by its translation, so the edges that ViewHelper reads include it
    public static boolean USE_TRANSLATIONS = true;

    public interface OnInterceptMoveEventListener {
        /**
         * True when v itself takes a horizontal drag of delta pixels (positive: to the right) that
         * touches it at x, y (v's own coordinates); swipe-back then leaves the drag alone.
         */
        boolean isViewDraggable(View v, int delta, int x, int y);
    }

    public interface SwipeBackListener {
        void onOffsetChanged(SwipeBack swipeBack, float openRatio, int offsetPixels);

        // A drag begins; view is the content that slides
        void onPrepareSwipeBackView(SwipeBack swipeBack, Activity activity, View view);

        // The content was dragged past a third of the width and slid out
        void onSwipeBackCompleted(SwipeBack swipeBack, Activity activity);

        // The content slid back into place
        void onSwipeBackReseted(SwipeBack swipeBack, Activity activity);
    }

    private final Activity activity;
    private final int edgeSize;
    private final int touchSlop;
    private SwipeBackListener swipeBackListener;
    private OnInterceptMoveEventListener interceptListener;
    private boolean touchEnabled = true;
    private boolean fromEdge;
    private boolean dragging;
    private float downX;
    private float downY;
    private int offset;

    private SwipeBack(Activity activity) {
        super(activity);
        this.activity = activity;
        edgeSize = (int) (32 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public static SwipeBack attach(Activity activity) {
        return new SwipeBack(activity);
    }

    public SwipeBack setContentView(int layoutResId) {
        LayoutInflater.from(activity).inflate(layoutResId, this, true);
        activity.setContentView(this);
        return this;
    }

    public SwipeBack setSwipeBackListener(SwipeBackListener listener) {
        swipeBackListener = listener;
        return this;
    }

    public SwipeBack setOnInterceptMoveEventListener(OnInterceptMoveEventListener listener) {
        interceptListener = listener;
        return this;
    }

    public SwipeBack setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchEnabled && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch on the edge is kept even where no view under it takes touches
        return touchEnabled && (track(ev) || fromEdge);
    }

    // Follows one gesture; true while it is a swipe back
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                fromEdge = downX < edgeSize;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (ev.getX() - downX);
                int dy = (int) (ev.getY() - downY);
                if (fromEdge && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    fromEdge = false;
                    if (dx > Math.abs(dy) && !isDraggable(this, dx, (int) ev.getX(), (int) ev.getY())) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        if (swipeBackListener != null)
                            swipeBackListener.onPrepareSwipeBackView(this, activity, getChildAt(0));
                    }
                }
                if (dragging)
                    setOffset(Math.max(0, dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fromEdge = false;
                if (dragging) {
                    dragging = false;
                    settle(offset > getWidth() / 3);
                    return true;
                }
                break;
        }
        return dragging;
    }

    // Whether a view under the point px, py of group (its own coordinates) takes the drag itself
    private boolean isDraggable(ViewGroup group, int delta, int px, int py) {
        int gx = px + group.getScrollX();
        int gy = py + group.getScrollY();
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE
                    || gx < ViewHelper.getLeft(child) || gx >= ViewHelper.getRight(child) || gy < ViewHelper.getTop(child) || gy >= ViewHelper.getBottom(child))
                continue;
            int cx = gx - ViewHelper.getLeft(child);
            int cy = gy - ViewHelper.getTop(child);
            if (interceptListener != null && interceptListener.isViewDraggable(child, delta, cx, cy))
                return true;
            if (child instanceof ViewGroup && isDraggable((ViewGroup) child, delta, cx, cy))
                return true;
        }
        return false;
    }

    private void setOffset(int pixels) {
        offset = pixels;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setTranslationX(pixels);
        if (swipeBackListener != null)
            swipeBackListener.onOffsetChanged(this, (float) pixels / getWidth(), pixels);
    }

    // Slides the content out (complete) or back, then tells the listener
    private void settle(final boolean complete) {
        ValueAnimator animator = ValueAnimator.ofInt(offset, complete ? getWidth() : 0);
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (swipeBackListener == null)
                    return;
                if (complete)
                    swipeBackListener.onSwipeBackCompleted(SwipeBack.this, activity);
                else
                    swipeBackListener.onSwipeBackReseted(SwipeBack.this, activity);
            }
        });
        animator.start();
    }
}
