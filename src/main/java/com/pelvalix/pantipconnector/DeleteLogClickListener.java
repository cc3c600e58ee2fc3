/*
 * Confirm handler that deletes every row of log_table, then runs VACUUM to shrink the database
 * file. It then resets the History screen's topic list to empty and reloads it before dismissing
 * the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import org.json.JSONArray;

class DeleteLogClickListener implements DialogInterface.OnClickListener {
	
	final History history;
	
	DeleteLogClickListener (History history) {
		this.history = history;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		MyApplication.database.execSQL("DELETE FROM log_table");
		MyApplication.database.execSQL("VACUUM");
		history.topics = new JSONArray();
		history.loadHistory();
		dialog.dismiss();
	}
}
