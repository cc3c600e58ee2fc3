/*
 * Draws under a row of tab title views a colored bar that marks the selected tab and slides toward
 * the next one as the pager scrolls. setScrollPosition stores the position and fraction and
 * redraws; onDraw places the bar by interpolating the edges of the two tabs and blends their
 * colors when they differ. Colors come from a custom TabColorizer when set, otherwise from
 * IndicatorColors, which cycles through a color array. A border rectangle in the theme's
 * foreground color at low alpha is then drawn along the bottom edge.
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

/**
 * A {@link LinearLayout} that draws the selected-tab indicator and a bottom
 * border below its children
 */
class TabIndicatorView extends LinearLayout {

	private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
	private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

	private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final Paint selectedIndicatorPaint;

	private final IndicatorColors defaultColorizer;

	private final int borderColor;

	private int selectedPosition;
	private float positionOffset;

	private SlidingTabLayout.TabColorizer tabColorizer;

	/**
	 * Custom tab color to override {@link #defaultColorizer}
	 */
	void setTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		invalidate();
	}

	TabIndicatorView(Context context) {
		this(context, null);
	}

	TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// LinearLayout skips onDraw by default, and the indicator is painted there.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue value = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
		// The theme's foreground color with alpha 0x26 becomes the border color.
		int defaultBorderColor = withAlpha(value.data, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

		borderColor = defaultBorderColor;

		defaultColorizer = new IndicatorColors();
		defaultColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);

		bottomBorderThickness = (int) (0 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(defaultBorderColor);

		// Converts 3 dp to pixels, e.g. 6 px at density 2.0.
		selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
		selectedIndicatorPaint = new Paint();
	}

	/**
	 * Set the colors of the indicator
	 */
	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		tabColorizer = null;
		defaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	/**
	 * Set the horizontal position of indicator
	 */
	void setScrollPosition(int position, float positionOffset) {
		selectedPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// Precondition: selectedPosition must index an existing child, or getChildAt returns
			// null and getLeft throws.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Interpolates only while moving toward a next tab; the last tab always draws at its
			// own edges.
			if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					color = blendColors(nextColor, color, positionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				// Linear interpolation: offset 0.25, current left 0 and next left 100 give left
				// 25.
				left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
				right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
			}

			selectedIndicatorPaint.setColor(color);

			canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

	}

	/**
	 * Apply the given alpha to a color
	 */
	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Blend two colors together based on the given ratio
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		// ratio weights color1: red 200 and 100 at ratio 0.25 give 0.25*200 + 0.75*100 = 125.
		// Alpha is dropped, so the result is opaque, and fractions are truncated.
		final float inverseRatio = 1f - ratio;
		float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
		float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
		float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private static class IndicatorColors implements SlidingTabLayout.TabColorizer {

		private int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			// Cycles through the colors: with three colors, position 4 uses colors[1]. An empty
			// array makes the modulo throw ArithmeticException.
			return colors[position % colors.length];
		}

		void setIndicatorColors(int... colors) {
			this.colors = colors;
		}

	}
}
