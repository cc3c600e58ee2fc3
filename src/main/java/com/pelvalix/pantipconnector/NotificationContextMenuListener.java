/*
 * Gives every long-pressed notification row the same one-entry menu: a remove item whose group,
 * item id and order are all 0.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;

class NotificationContextMenuListener implements View.OnCreateContextMenuListener {
    final Notification.NotificationListFragment notificationFragment;

    NotificationContextMenuListener(Notification.NotificationListFragment notificationListFragment) {
        this.notificationFragment = notificationListFragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Unlike the friend menu, the group id is fixed at 0, so the selection handler gets no
        // list type from it.
        menu.add(0, 0, 0, this.notificationFragment.getResources().getString(R.string.txt_remove));
    }
}
