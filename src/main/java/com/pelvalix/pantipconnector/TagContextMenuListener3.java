/*
 * Builds the long-press menu for TagListFragment's tag list. It offers only the actions that fit
 * the tag's current place in MainActivity's favourite and disabled sets.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

/**
 * Long press on a tag of the tag tab. Item ids 0 to 3 mean add favourite, remove favourite, add
 * disabled, remove disabled, as TopicList.onContextItemSelected reads them.
 */
class TagContextMenuListener3 implements View.OnCreateContextMenuListener {

    final TagListFragment owner;

    TagContextMenuListener3(TagListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Logged-out users get no items, and Android shows no menu when it is empty.
        if (!MyApplication.settings.getBoolean("is_login", false)) {
            return;
        }
        // The cast assumes the menu comes from an AdapterView; any other menu info throws
        // ClassCastException here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Row 0 is the padding header and has no tag.
        if (info.position == 0) {
            return;
        }
        // Position 3 reads tagNames index 2, because the header takes row 0.
        String tagName = owner.tagNames.get(info.position - 1);
        // The favourite set is checked first, so a tag found in both sets is only offered removal
        // from favourites.
        if (MainActivity.favoriteTags.contains(tagName)) {
            menu.add(2, 1, 1, R.string.txt_fav_tag_remove);
        } else if (MainActivity.disabledTags.contains(tagName)) {
            menu.add(2, 3, 3, R.string.txt_disable_tag_remove);
        } else {
            // A tag in neither set gets both add items, ordered by ids 0 and 2. All items in this
            // menu share group 2.
            menu.add(2, 0, 0, R.string.txt_fav_tag_add);
            menu.add(2, 2, 2, R.string.txt_disable_tag_add);
        }
    }
}
