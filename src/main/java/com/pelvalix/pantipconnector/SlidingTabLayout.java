/*
 * Provides a horizontally scrolling tab bar that follows a ViewPager. setViewPager takes over the
 * pager's single page-change listener and builds one tab per adapter page inside a
 * TabIndicatorView strip. That internal listener moves the strip's indicator, scrolls the bar to
 * keep the active tab in view, sets each tab's selected state and forwards every event to the
 * listener given by setOnPageChangeListener. Tapping a tab selects its page. setDistributeEvenly
 * must be called before setViewPager, because the tabs are sized only while they are built.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {
    private final TabIndicatorView tabStrip;
    /**
     * Roughly 24dp in pixels, kept to the left of a scrolled-to tab so the previous tab stays
     * partly visible.
     */
    private int titleOffset;
    private int tabTitleResId;
    /**
     * When this is zero, populateTabStrip builds default text tabs.
     */
    private int tabLayoutResId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Optional accessibility text keyed by tab index and applied when the tabs are built.
     */
    private SparseArray<String> tabContentDescriptions = new SparseArray<>();
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs together are narrower than the view.
        setFillViewport(true);
        // Example: at density 2.0 this is 48 pixels.
        this.titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        this.tabStrip = new TabIndicatorView(context);
        addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the scroll to the current page once the view is laid into a window.
        if (this.viewPager != null) {
            scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabStrip.setTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears the old tabs first so repeated calls do not add duplicates.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // ViewPager keeps one listener through this setter, so any listener set on the pager
            // earlier is replaced. Callers should register through setOnPageChangeListener here
            // instead.
            viewPager.setOnPageChangeListener(new InternalPageListener());
            populateTabStrip();
        }
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setBackgroundResource(R.drawable.button_transparent_tab);
        textView.setAllCaps(true);

        // The result is cast to int before halving. Example: at density 1.5, 16dp is 24px, which
        // gives 12px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density) / 2;
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = this.viewPager.getAdapter();
        TabClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            // Uses the custom layout when one is set; otherwise a default TextView is built. If
            // the layout's root is itself a TextView, it also serves as the title.
            if (this.tabLayoutResId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(this.tabLayoutResId, this.tabStrip, false);
                tabTitleView = tabView.findViewById(this.tabTitleResId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            if (this.distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1.0f;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            String desc = this.tabContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }
            this.tabStrip.addView(tabView);
            if (i == this.viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
            // ColorStateList uses the first state set that matches, so the empty set, which
            // matches every state, must stay last.
            int[][] states = {
                    new int[]{android.R.attr.state_selected}, // selected
                    new int[]{ android.R.attr.state_focused}, // focused
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{} // unselected
            };
            int[] colors = new int[]{
                    MainActivity.themeHighlightColor,
                    MainActivity.themeHighlightColor,
                    MainActivity.themeHighlightColor,
                    MainActivity.unselectedTabTextColor
            };
            tabTitleView.setTextColor(new ColorStateList(states, colors));
            // setTextSize(float) takes sp. Example: a font percent of 120 gives 14 * 120 / 100 =
            // 16.8sp.
            tabTitleView.setTextSize((float) (MainActivity.getFontSizePercent() * 14.0 / 100.0));
        }
    }

    /**
     * Scrolls so the tab's left edge plus the offset lands at titleOffset from the left. The first
     * tab at rest is not shifted. Example: tab left 200, offset 0, index 1, titleOffset 48 gives a
     * scroll of 152.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = this.tabStrip.getChildCount();
        if (tabStripChildCount != 0 && tabIndex >= 0 && tabIndex < tabStripChildCount) {
            View selectedChild = this.tabStrip.getChildAt(tabIndex);
            if (selectedChild != null) {
                int targetScrollX = selectedChild.getLeft() + positionOffset;
                if (tabIndex > 0 || positionOffset > 0) {
                    targetScrollX -= this.titleOffset;
                }
                scrollTo(targetScrollX, 0);
            }
        }
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        private InternalPageListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = SlidingTabLayout.this.tabStrip.getChildCount();
            if (tabStripChildCount != 0 && position >= 0 && position < tabStripChildCount) {
                // Passes the fraction of the way to the next page, so the indicator slides between
                // tabs.
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, positionOffset);
                View selectedTitle = SlidingTabLayout.this.tabStrip.getChildAt(position);
                // Converts the page fraction into pixels of the current tab. Example: a tab 100px
                // wide at offset 0.4 gives 40.
                int extraOffset = selectedTitle != null ? (int) (((float) selectedTitle.getWidth()) * positionOffset) : 0;
                SlidingTabLayout.this.scrollToTab(position, extraOffset);
                if (SlidingTabLayout.this.pageChangeListener != null) {
                    SlidingTabLayout.this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Saved for onPageSelected, which jumps the strip only when the last recorded state is
            // idle.
            this.scrollState = state;
            if (SlidingTabLayout.this.pageChangeListener != null) {
                SlidingTabLayout.this.pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip jumps directly only when the last recorded state is idle; otherwise
            // onPageScrolled positions it.
            if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, 0.0f);
                SlidingTabLayout.this.scrollToTab(position, 0);
            }
            // Exactly one tab, the one at the selected position, is marked selected, and this
            // drives the ColorStateList text colours.
            for (int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); i++) {
                SlidingTabLayout.this.tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (SlidingTabLayout.this.pageChangeListener != null) {
                SlidingTabLayout.this.pageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        private TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Matches the clicked view by identity against the strip's children and selects the
            // matching page.
            for (int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); i++) {
                if (v == SlidingTabLayout.this.tabStrip.getChildAt(i)) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
