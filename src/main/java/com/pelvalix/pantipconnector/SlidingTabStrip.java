/*
 * Draws the selection indicator for a row of tabs: a bar under the selected child view that slides
 * and blends its color toward the next tab while the pager scrolls, plus a full-width bottom
 * border. The pager passes position and offset to onViewPagerPageChanged, which stores them and
 * invalidates so that onDraw repaints. Colors come from the custom colorizer when one is set,
 * otherwise from a built-in colorizer that cycles through a color list.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final int defaultBottomBorderColor;
    private final SimpleTabColorizer defaultTabColorizer;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout2.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so without this the indicator would never be
        // painted.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        // The border uses the theme's foreground color with alpha 0x26, which is 38 of 255, about
        // 15% opacity.
        defaultBottomBorderColor = modifyAlpha(themeForegroundColor, (byte) 0x26);
        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(0xFF33B5E5);
        // The thickness is zero, so the border rectangle drawn at the end of onDraw has no height.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);
        // 3dp in pixels, so a density of 2.0 gives 6px.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout2.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Setting colors drops any custom colorizer, so the built-in one is used again.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout2.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : (SlidingTabLayout2.TabColorizer) defaultTabColorizer;
        if (childCount > 0) {
            // selectedPosition must be a valid child index, because getChildAt returns null past
            // the end and getLeft would then throw.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // Interpolation only happens while scrolling toward an existing next tab. For example,
            // left edges 0 and 100 with an offset of 0.25 give left = 0.25*100 + 0.75*0 = 25.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor)
                    color = blendColors(nextColor, color, positionOffset);
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Keeps the red, green and blue channels and replaces only the alpha.
     */
    private static int modifyAlpha(int color, byte alpha) {
        return Color.argb((byte) alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each channel linearly and drops alpha, so the result is opaque. For example, red 255
     * and 0 with a ratio of 0.25 give 63, since 63.75 is truncated.
     */
    private static int blendColors(int color1, int color2, float color1Ratio) {
        final float color2Ratio = 1.0f - color1Ratio;
        float r = (Color.red(color1) * color1Ratio) + (Color.red(color2) * color2Ratio);
        float g = (Color.green(color1) * color1Ratio) + (Color.green(color2) * color2Ratio);
        float b = (Color.blue(color1) * color1Ratio) + (Color.blue(color2) * color2Ratio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Picks colors by position modulo the list length, so with two colors tab 3 gets colors[1]. An
     * empty list would make the modulo divide by zero.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            return colors[position % colors.length];
        }

        void setIndicatorColors(int... colors) {
            this.colors = colors;
        }
    }
}
