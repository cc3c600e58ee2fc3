/*
 * Tab colorizer for the message tabs that returns white as the indicator color for every position.
 */
package com.pelvalix.pantipconnector;

import android.graphics.Color;

class MessageTabColorizer implements SlidingTabLayout.TabColorizer {
	
	final Message message;
	
	MessageTabColorizer(Message message) {
		this.message = message;
	}
	
	@Override
	public int getIndicatorColor(int position) {
		return Color.WHITE;
	}
}
