/*
 * Builds the long-press menu for a friend row with a single entry chosen by the fragment's type
 * string. Type "0" gives a remove entry, "1" gives an unblock entry, and any other type adds
 * nothing. The entry's group id is the type parsed as an integer, so whatever handles the
 * selection receives the list type.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;

class FriendRowContextMenuListener implements View.OnCreateContextMenuListener {
    final Friend.FriendListFragment friendFragment;

    FriendRowContextMenuListener(Friend.FriendListFragment friendListFragment) {
        this.friendFragment = friendListFragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // 65535 is the no-match marker; it falls through to the default branch, which leaves the
        // menu empty.
        char c = 65535;
        String type = this.friendFragment.type;
        // 48 and 49 are the hash codes of "0" and "1". equals confirms each match, because
        // different strings can share a hash code.
        switch (type.hashCode()) {
            case 48:
                if (type.equals("0")) {
                    c = 0;
                    break;
                }
                break;
            case 49:
                if (type.equals("1")) {
                    c = 1;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                // Group id 0 here comes from parsing type "0".
                contextMenu.add(
                        Integer.valueOf(this.friendFragment.type).intValue(),
                        0,
                        0,
                        this.friendFragment.getString(R.string.txt_remove)
                );
                return;
            case 1:
                // Group id 1 here comes from parsing type "1".
                contextMenu.add(
                        Integer.valueOf(this.friendFragment.type).intValue(),
                        0,
                        0,
                        this.friendFragment.getString(R.string.txt_unblock)
                );
                return;
            default:
                return;
        }
    }
}
