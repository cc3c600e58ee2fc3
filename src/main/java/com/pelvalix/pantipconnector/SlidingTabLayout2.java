/*
 * A horizontally scrolling row of tabs that stays in step with a ViewPager. setViewPager clears
 * the strip, installs an internal page listener and builds one tab view per adapter page, each an
 * equal share of the screen width. As pages move, that listener updates the strip's indicator and
 * scrolls this view so the current tab sits scrollOffset pixels from the left edge. It then
 * forwards every event to the listener given through setOnPageChangeListener. Tab clicks switch
 * pages through MainActivity's static pager.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout2 extends HorizontalScrollView {

    /**
     * Allows control over the colors drawn in the tab layout. Set with
     * {@link #setIndicatorColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position}
         * is selected.
         */
        int getIndicatorColor(int position);

    }


    /**
     * The gap kept between the target tab and this view's left edge. The constructor sets it to
     * 24dp in pixels.
     */
    private int scrollOffset;
    private int tabTextResId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The only child view; it holds the tab views that populateTabStrip adds in adapter order, so
     * a child's index equals its page index.
     */
    private final SlidingTabStrip tabStrip;
    private boolean distributeEvenly;
    private SparseArray<String> tabTitles = new SparseArray<>();
    private int tabLayoutResId;

    /**
     * Badge text view taken from the tab whose title matches the member string. It is null until
     * such a tab is built.
     */
    TextView memberTabBadge;

    public void setIndicatorColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The pager's own listener slot is taken by setViewPager, so outside code receives page events
     * by registering here instead.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Call setTabViewResources before this, because populateTabStrip reads tabLayoutResId while
     * inflating. A null pager only empties the strip.
     */
    public void setViewPager(ViewPager viewPager) {

        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new TabPageChangeListener());
            populateTabStrip();
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state reported by the pager. It starts at 0, which equals SCROLL_STATE_IDLE.
         */
        private int scrollState;

        // Page scrolled
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                // If we have no tabs, or we're off screen, do nothing
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Example: halfway from tab 2 (offset 0.5) with a 120px tab gives 60px, so the row
            // scrolls smoothly between tabs instead of jumping.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        // Page selected
        @Override
        public void onPageSelected(int position) {
            // The indicator is placed here only while idle; during a drag or settle,
            // onPageScrolled already positions it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Only the tab at position ends up selected; every other tab is cleared.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        // Scroll state changed
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

    }

    public TextView getMemberTabBadge() {
        return memberTabBadge;
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            // Finds the clicked tab's index by identity. A view that is not in the strip does
            // nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {

                    // Switches pages through MainActivity's static pager rather than the one given
                    // to setViewPager. When that pager is null, a toast is shown instead.
                    ViewPager pager = MainActivity.viewPager;
                    if (pager == null) {
                        MyApplication.showShortToast("Error หากท่านพบ error นี้โปรดแจ้งผู้พัฒนาแอปเพื่อดำเนินการแก้ไข");
                    } else {
                        pager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Once attached, brings the pager's current tab into view without any mid-scroll offset.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int extraOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            // If we have no tabs, or we're off screen, do nothing
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int scrollAmountX = selectedChild.getLeft() + extraOffset;

            // The first tab at rest stays flush with the left edge. Otherwise scrollOffset is
            // subtracted: tab left 300, extraOffset 0 and scrollOffset 48 give scrollTo(252),
            // leaving the tab 48px from the edge.
            if (tabIndex > 0 || extraOffset > 0) {
                // If we're not at the first child or are mid-scroll, make sure we obey the offset
                scrollAmountX -= scrollOffset;
            }

            scrollTo(scrollAmountX, 0);
        }
    }

    /**
     * Fallback tab used when no custom layout was set: a centered, single-line, bold, all-caps
     * 12sp label.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));


        TypedValue outValue = new TypedValue();
        textView.setBackgroundResource(R.drawable.button_transparent_tab);

        textView.setAllCaps(true);

        // 16dp halved: at density 2.0 this is 32 / 2 = 16px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density) / 2;
        textView.setPadding(padding, 0, padding, 0);

        return textView;
    }

    private void populateTabStrip() {
        // The cast assumes the pager's adapter is MainActivity.TabsAdapter; any other adapter
        // throws ClassCastException here.
        final MainActivity.TabsAdapter tabsAdapter = (MainActivity.TabsAdapter) viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < tabsAdapter.getCount(); i++) {
            View tabView = null;
            ImageView tabImg = null;

            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip,
                        false);
                // The custom layout supplies the icon view under R.id.image. If it has none,
                // tabImg stays null and no icon is set.
                tabImg = tabView.findViewById(R.id.image);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }


            if (tabImg != null) {
                tabImg.setImageResource(tabsAdapter.getIconRes(i));
            }


            // Set only for the tab titled txt_member. If no tab matches, memberTabBadge keeps its
            // previous value.
            if (tabsAdapter.getTitle(i).equals(getContext().getString(R.string.txt_member))) {
                memberTabBadge = tabView.findViewById(R.id.tab_count);
            }

            // Overrides the inflated width with the screen width divided by the title count. For
            // example, 1080 / 4 = 270px, and integer division drops any remainder.
            tabView.getLayoutParams().width = MainActivity.screenWidth / tabsAdapter.titles.size();

            // Selection is marked while building because onPageSelected only fires on later page
            // changes.
            if (viewPager.getCurrentItem() == i) {
                tabView.setSelected(true);
            }

            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }


    }

    public SlidingTabLayout2(Context context) {
        this(context, null);
    }

    public SlidingTabLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24dp in pixels, for example 48 at density 2.0.
        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);


        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT );

    }

    /**
     * These must be set before setViewPager. A layoutResId of 0 makes every tab use
     * createDefaultTabView.
     */
    public void setTabViewResources(int layoutResId, int textResId) {
        tabLayoutResId = layoutResId;
        tabTextResId = textResId;
    }

}
