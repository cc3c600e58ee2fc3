/*
 * Applies an imported settings backup when the dialog's button is pressed, walking every key of
 * the backup JSON. Integer, string and boolean keys are written to the shared preferences editor.
 * The "room" and "friend" entries are parsed from delimited strings and inserted or updated in the
 * room and friend tables. A key that fails to read is logged and skipped without stopping the
 * rest. After all keys, the activity held by the room check task is restarted and the dialog is
 * cancelled.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsImportListener implements DialogInterface.OnClickListener {
    final MainActivity.RoomCheckTask roomCheckTask;
    final JSONObject importedSettings;

    SettingsImportListener(final MainActivity.RoomCheckTask roomCheckTask, final JSONObject backupJson) {
        this.roomCheckTask = roomCheckTask;
        importedSettings = backupJson;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        for (Iterator<String> keyIt = importedSettings.keys(); keyIt.hasNext();) {
            final String key = keyIt.next();
            try {
                // The backup's uid and date_time are never written back into preferences.
                if (key.equals("uid") || key.equals("date_time")) {
                    continue;
                }

                // Only these three keys are stored as ints. A value that can't be read as an int
                // throws JSONException, which drops just this key.
                if (key.equals("themes") || key.equals("font-size") || key.equals("topic_per_page")){
                    MyApplication.settingsEditor.putInt(key, importedSettings.getInt(key));
                } else if (key.equals("signature") || key.equals("hot_filter") || key.equals("layout_border") || key.equals("layout_predefine")) {
                    MyApplication.settingsEditor.putString(key, importedSettings.getString(key));
                } else if (key.equals("room")) {
                    // Rooms are separated by ";;;" and each room holds id, order and disabled flag
                    // separated by ";;". A room with fewer than three fields throws, and only that
                    // room is skipped.
                    final String[] rooms = importedSettings.getString(key).split(";;;");
                    for (final String room : rooms) {
                        Cursor cursor = null;
                        try {
                            if (!room.equals("")) {
                                final String[] roomParts = room.split(";;");
                                String room_id = roomParts[0];
                                String room_order = roomParts[1];
                                String room_disabled = roomParts[2];

                                // Single semicolons left inside the id after the ";;" split are
                                // stored as ":=:", so "a;b" becomes "a:=:b". This must happen
                                // before the lookup so the query and the stored id match.
                                room_id = room_id.replace(";", ":=:");

                                cursor = MyApplication.database.rawQuery(
                                        String.format("SELECT %s FROM %s WHERE %s = %s",
                                                "room_id", "room_table",
                                                "room_id", DatabaseUtils.sqlEscapeString(room_id)),
                                        null);
                                String insertOrUpdateStmt;
                                // A new room is inserted as a favourite, with the third field
                                // going to room_type and the second to room_order. An existing row
                                // keeps its room_type and only gets is_fav and room_order updated.
                                if (cursor.getCount() == 0) {
                                    insertOrUpdateStmt = String.format("INSERT INTO %s (%s, %s, %s, %s) VALUES (%s, %s, %s, '%s')",
                                            "room_table", "room_id", "room_type",
                                            "room_order", "is_fav", DatabaseUtils.sqlEscapeString(room_id),
                                            DatabaseUtils.sqlEscapeString(room_disabled), DatabaseUtils.sqlEscapeString(room_order), 1);
                                } else {
                                    insertOrUpdateStmt = String.format("UPDATE %s SET %s = '%s', %s = %s WHERE %s = %s",
                                            "room_table",
                                            "is_fav", 1, "room_order", DatabaseUtils.sqlEscapeString(room_order),
                                            "room_id", DatabaseUtils.sqlEscapeString(room_id));
                                }
                                MyApplication.database.execSQL(insertOrUpdateStmt);
                            }
                        } catch (final Exception e) {
                            // Catches the out-of-range access from short rooms and any database
                            // error, so the loop moves on to the next room.
                            e.printStackTrace();
                        } finally {
                            // Closing here covers both success and failure, so no cursor is left
                            // open between rooms.
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                } else if (key.equals("friend")) {
                    // Members are separated by ";;" and their fields by ";". For example,
                    // "7;name;2;pic" gives id 7, name "name", type 2 and avatar "pic". Members
                    // with fewer than four fields are skipped, and fields past the fourth are
                    // ignored.
                    final String[] members = importedSettings.getString(key).split(";;");

                    for (final String member : members) {
                        if (!member.equals("")) {
                            final String[] memberDetail = member.split(";");
                            if (memberDetail.length >= 4) {
                                final String insertStmt = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES " +
                                                "(%s, %s, %s, %s) ",
                                        "friend_table", "member_id", "member_name",
                                        "member_type", "member_avatar",
                                        DatabaseUtils.sqlEscapeString(memberDetail[0]), DatabaseUtils.sqlEscapeString(memberDetail[1]),
                                        DatabaseUtils.sqlEscapeString(memberDetail[2]), DatabaseUtils.sqlEscapeString(memberDetail[3])
                                );
                                MyApplication.database.execSQL(insertStmt);
                            }
                        }
                    }
                } else {
                    // Every other key is taken as a flag stored as an int: only 1 becomes true,
                    // while 0 or 2 become false. A non-numeric value throws and skips the key.
                    MyApplication.settingsEditor.putBoolean(key, importedSettings.getInt(key)==1);
                }
                // Applying after each key keeps every key written so far, even if a later key
                // fails.
                MyApplication.settingsEditor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The restart comes after the loop so that every key has been written before the activity
        // starts again.
        MainActivity.restartActivity(roomCheckTask.activity);
        dialog.cancel();
    }
}
