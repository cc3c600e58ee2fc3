/*
 * Builds the long-press menu for a forum tag, offering to add the tag to, or remove it from, the
 * favorite or disabled tag sets. Nothing is added unless the user is logged in.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

class TagContextMenuListener2 implements View.OnCreateContextMenuListener {

    final MainActivity.ForumFragment tagHost;

    TagContextMenuListener2(MainActivity.ForumFragment tagHost) {
        this.tagHost = tagHost;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (!MyApplication.settings.getBoolean("is_login", false)) {
            return;
        }
        // The cast relies on the menu being registered on an AdapterView, whose menu info carries
        // the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            // The list position must index shownTags in the same order as the adapter rows.
            JSONObject tag = MainActivity.shownTags.getJSONObject(info.position);
            String tagName = tag.getString("name");
            // A favorite tag offers only removal from favorites, and a disabled tag only removal
            // from disabled. Any other tag offers both adds. All items share group 2, and each
            // item id equals its order: 0 is add favorite, 1 remove favorite, 2 add disabled and 3
            // remove disabled.
            if (MainActivity.favoriteTags.contains(tagName)) {
                menu.add(2, 1, 1, R.string.txt_fav_tag_remove);
            } else if (MainActivity.disabledTags.contains(tagName)) {
                menu.add(2, 3, 3, R.string.txt_disable_tag_remove);
            } else {
                menu.add(2, 0, 0, R.string.txt_fav_tag_add);
                menu.add(2, 2, 2, R.string.txt_disable_tag_add);
            }
        } catch (Exception ex) {
            // Failures, such as a position outside shownTags or a tag without a name, are reported
            // with code "026".
            MyApplication.showError(ex, "026");
        }
    }
}
