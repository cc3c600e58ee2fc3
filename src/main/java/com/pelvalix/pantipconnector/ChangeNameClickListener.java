/*
 * Builds and shows the nickname-change dialog when its view is clicked. It inflates
 * dialog_change_name into an AlertDialog, gives the cancel button a DismissListener, and hands
 * show-time setup to NicknameDialogShowListener. Once the dialog is shown, it fills the rule text
 * from ProfileSettings.nicknameReadList.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class ChangeNameClickListener implements View.OnClickListener {
	final ProfileSettings activity;

	ChangeNameClickListener(ProfileSettings activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_change_name, null);
		dialogBuilder.setView(dialogView);
		// No click listener is set here. The dialog, its view and the progress bar go to
		// NicknameDialogShowListener when the dialog is shown.
		dialogBuilder.setPositiveButton(activity.getString(R.string.txt_change_name), null);
		dialogBuilder.setNegativeButton(activity.getString(R.string.txt_cancel), new DismissListener(this));
		final AlertDialog alertDialog = dialogBuilder.create();
		final ProgressBar progressBar = dialogView.findViewById(R.id.progress);
		alertDialog.setOnShowListener(new NicknameDialogShowListener(this, alertDialog, dialogView, progressBar));
		alertDialog.show();
		TextView rule = dialogView.findViewById(R.id.change_name_rule);
		// Tabs and newlines are removed, each opening li tag becomes " - " and each closing tag
		// becomes two line breaks, so "<li>a</li>" renders as " - a" followed by a blank line.
		rule.setText(Html.fromHtml(ProfileSettings.nicknameReadList.replace("\t", "").replace("\n", "").replaceAll("<li.*?>", " - ").replace("</li>", "<br/><br/>")));
	}
}
