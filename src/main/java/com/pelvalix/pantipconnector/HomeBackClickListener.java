package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

class HomeBackClickListener implements DialogInterface.OnClickListener {
	/**
	 * Owner whose context gets the selected index applied.
	 */
	final LongPressButtonListener holder;

	/**
	 * The image view that shows the selected choice.
	 */
	final View targetView;

	/**
	 * Constructor.
	 *
	 * @param holder owner of the dialog
	 * @param targetView image view to update
	 */
	HomeBackClickListener(LongPressButtonListener holder, View targetView) {
		this.holder = holder;
		this.targetView = targetView;
	}

	/**
	 * Called when an item of the dialog is selected.
	 *
	 * @param dialog This dialog.
	 * @param buttonid The index of the selected item.
	 */
	@Override
	public void onClick(DialogInterface dialog, int buttonid)
	{
		// The chosen index is applied to the view first, then stored under "home_back" so it
		// outlasts the app. The dialog closes only after both.
		holder.display.setBackIcon((ImageView) targetView, buttonid);
		// Store to settings.
		MyApplication.settingsEditor.putInt("home_back", buttonid);
		MyApplication.settingsEditor.apply();
		dialog.dismiss();
	}
}
