/*
 * Dialog handler that deletes a saved topic's directory under MainActivity.offlineDir, shows a
 * deleted toast and reloads the Offline list.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class RemoveTopicListener implements DialogInterface.OnClickListener {
	
	final Offline offline;
	final String fileName;
	
	RemoveTopicListener(Offline offline, String fileName) {
		this.offline = offline;
		this.fileName = fileName;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//hapus
		File dir = new File(MainActivity.offlineDir + "/" + fileName);
		// A failed delete is reported with code 077 instead of the toast and reload, and the
		// dialog is cancelled either way.
		try {
			MainActivity.deleteRecursively(dir);
			Toast.makeText(offline, offline.getString(R.string.txt_deleted), Toast.LENGTH_SHORT).show();
			offline.loadTopics();
		} catch (Exception e) {
			MyApplication.showError(e, "077");
		}
		dialog.cancel();
	}
}
