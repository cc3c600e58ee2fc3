/*
 * Deletes every friend_table row for memberId, then reloads the list that tag selects, then
 * cancels the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DeleteFriendClickListener implements DialogInterface.OnClickListener {
    final Friend activity;
    final String memberId;
    final String tag;

    DeleteFriendClickListener(Friend activity, String memberId, String tag) {
        this.activity = activity;
        this.memberId = memberId;
        this.tag = tag;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Only the fixed table and column names go through format. memberId is bound as an
        // argument and never spliced into the SQL.
        String deleteSql = String.format("DELETE FROM %s WHERE %s = ?",
                "friend_table",
                "member_id");
        MyApplication.database.execSQL(deleteSql, new Object[]{memberId});

        // tag "0" reloads friendsFragment and "1" reloads blockedFragment. Any other tag still
        // deletes the rows but reloads nothing.
        switch (tag) {
            case "0":
                activity.friendsFragment.loadFriends();
                break;
            case "1":
                activity.blockedFragment.loadFriends();
                break;
            default:
                break;
        }
        dialog.cancel();
    }
}
