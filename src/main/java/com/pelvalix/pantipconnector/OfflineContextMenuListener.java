/*
 * Context-menu builder for Offline that adds one item, titled with the remove string, to each menu
 * it creates.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;

class OfflineContextMenuListener implements View.OnCreateContextMenuListener {

	final Offline offline;

	OfflineContextMenuListener(Offline offline) {
		this.offline = offline;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(offline.getString(R.string.txt_remove));

	}
}
