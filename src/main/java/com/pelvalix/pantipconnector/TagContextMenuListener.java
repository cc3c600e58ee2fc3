/*
 * Builds the long-press menu for the forum's tag list. The packed position is split into type,
 * group and child, group rows get no items, and child rows get a remove item. Rows with either of
 * the two fixed texts in the check get no remove item.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

class TagContextMenuListener implements View.OnCreateContextMenuListener {
    final MainActivity.ForumFragment owner;

    TagContextMenuListener(final MainActivity.ForumFragment forumFragment) {
        this.owner = forumFragment;
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes the menu comes from an ExpandableListView. Other views pass a different
        // menu info type.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // For a group row, the child value is -1, which is why it is read only in the child case.
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        switch (type) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                break;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                try {
                    String groupHeader = MainActivity.ForumFragment.groupHeaders.get(group);
                    String tagText = MainActivity.ForumFragment.groupChildren.get(groupHeader).get(child);

                    // The item has group id 1, item id 0 and order 1. The code that handles the
                    // selection must check these same ids.
                    if (!tagText.equals("ไม่มี") && !tagText.equals("โปรด login เพื่อใช้ function นี้"))
                        contextMenu.add(1, 0, 1, R.string.txt_remove);
                } catch (Exception e) {
                    // A stale position that is out of range of the static lists is reported with
                    // code 029, and no item is added.
                    MyApplication.showError(e, "029");
                }
                break;
        }

    }
}
