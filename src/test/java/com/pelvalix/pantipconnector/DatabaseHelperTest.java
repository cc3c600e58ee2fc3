/*
 * Checks the shared database the application opens at startup. It reads sqlite_master to confirm
 * the five expected tables exist, then writes one room_table row and reads it back through its
 * favourite flag.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void opensMyDbWithItsFiveTablesAndKeepsARoomRow() {
        // The test opens nothing itself; it relies on MyApplication.database already being set
        // when Robolectric creates the application.
        SQLiteDatabase db = MyApplication.database;
        assertTrue(db.getPath().endsWith("mydb.db"));

        Set<String> tables = new HashSet<>();
        // sqlite_master lists every schema object, and type='table' keeps indexes and views out.
        // Try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[]{"bookmark_table", "room_table", "notification_table", "log_table", "friend_table"})
            assertTrue(t, tables.contains(t));

        ContentValues room = new ContentValues();
        // room_id joins several values with ":=:"; the test only checks that the packed string
        // comes back unchanged.
        room.put("room_id", "ห้องก้นครัว:=:cooking:=:/forum/food");
        room.put("room_type", "1");
        room.put("room_order", 3);
        room.put("is_fav", 1);
        db.insert("room_table", null, room);
        // The query filters on is_fav rather than room_id, so it also shows that the flag column
        // kept the integer that was put.
        try (Cursor c = db.query("room_table", new String[]{"room_id", "room_order"}, "is_fav = ?", new String[]{"1"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ห้องก้นครัว:=:cooking:=:/forum/food", c.getString(0));
            assertEquals(3, c.getInt(1));
        }
    }
}
