/*
 * Gives a photo row its long-press menu, with open and remove entries whose group id names the
 * row's item; the menu is built again each time it opens.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;

import org.json.JSONObject;

/**
 * Builds the open/remove context menu for one item.
 */
class PhotoContextMenuListener implements View.OnCreateContextMenuListener {
    final MainActivity.ImageInventoryFragment.PhotoPageTask photoPageTask;
    /**
     * JSON record of the row. Its "_id" string must parse as an int; for example, "42" gives group
     * 42 to both entries.
     */
    final JSONObject item;

    PhotoContextMenuListener(MainActivity.ImageInventoryFragment.PhotoPageTask photoPageTask, JSONObject item) {
        this.photoPageTask = photoPageTask;
        this.item = item;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // The group id carries the item's numeric "_id" for the menu handler. Order 0 puts
            // remove above open. A missing or non-numeric "_id" adds no items.
            menu.add(Integer.parseInt(item.getString("_id")), 0, 1, R.string.txt_open);
            // Both entries share item id 0, so only their order and title tell them apart.
            menu.add(Integer.parseInt(item.getString("_id")), 0, 0, R.string.txt_remove);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
