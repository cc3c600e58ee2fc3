/*
 * Toggles a panel on the message screen between visible and gone. Showing it hides the soft
 * keyboard and, when "swipe_to_exit" is on (true by default), turns off swipe-back touch handling;
 * hiding the panel turns that handling back on.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class PanelToggleListener implements View.OnClickListener
{
	final NewMessage message;
	final View panel;
	
	PanelToggleListener(NewMessage message, View panel)
	{
		this.message = message;
		this.panel = panel;
	}
	
	@Override
	public void onClick(View clickedView)
	{
		if (panel.getVisibility() == View.GONE)
		{
			panel.setVisibility(View.VISIBLE);
			// getCurrentFocus returns null when no view has focus; in that case there is no window
			// token to hide the keyboard from.
			View v = message.getCurrentFocus();
			if (v != null)
			{
				InputMethodManager imm = (InputMethodManager) message.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			
			if (MyApplication.settings.getBoolean("swipe_to_exit", true))
			{
				message.swipeBack.setTouchEnabled(false);
			}
		}
		else
		{
			panel.setVisibility(View.GONE);
			
			if (MyApplication.settings.getBoolean("swipe_to_exit", true))
			{
				message.swipeBack.setTouchEnabled(true);
			}
		}
	}
}
