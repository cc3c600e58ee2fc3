/*
 * Stops pending speech when the floating button is tapped: it empties the display's speech queue,
 * hides the button, and stops any utterance already being spoken.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.melnykov.fab.FloatingActionButton;

class FabClearListener implements View.OnClickListener
{
	final Display display;
	final FloatingActionButton fab;
	
	FabClearListener(Display display, FloatingActionButton fab)
	{
		this.display = display;
		this.fab = fab;
	}
	
	@Override
	public void onClick(View view)
	{
		display.speechQueue.clear();
		fab.setVisibility(View.INVISIBLE);
		if (display.tts.isSpeaking())
		{
			display.tts.stop();
		}
	}
}
