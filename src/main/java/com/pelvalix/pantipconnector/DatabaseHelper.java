/*
 * Creates and versions the SQLite file "mydb.db" with five tables: bookmarks, rooms,
 * notifications, logs and friends. SQLiteOpenHelper calls onCreate when the file is first created.
 * It calls onUpgrade or onDowngrade when the stored version differs from 1, and both of those drop
 * every table and rebuild them through onCreate. Schema failures are shown as a long toast through
 * the held context rather than thrown.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used only so that schema errors can be shown as toasts.
     */
    Context context;

    public DatabaseHelper(Context context) {
        super(context, "mydb.db", null, 1);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All five CREATE statements share one try block. If one fails, the later tables are not
        // created and only a toast reports it.
        try {
            db.execSQL("CREATE TABLE bookmark_table (topic_id INTEGER PRIMARY KEY," +
                    "bookmark_location TEXT," +
                    "title TEXT" +
                    " )");
            db.execSQL("CREATE TABLE room_table (room_id TEXT," +
                    "room_type TEXT," +
                    "room_order INTEGER," +
                    "is_fav INTEGER" +
                    " )");

            db.execSQL("CREATE TABLE notification_table (topic_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "count1 INTEGER DEFAULT 0," +
                    "count2 INTEGER DEFAULT 0" +
                    " )");

            db.execSQL("CREATE TABLE log_table (topic_id INTEGER PRIMARY KEY," +
                    "unixtime INTEGER," +
                    "count1 INTEGER," +
                    "message TEXT," +
                    "title TEXT" +
                    " )");

            db.execSQL("CREATE TABLE friend_table (member_id INTEGER PRIMARY KEY," +
                    "member_type INTEGER," +
                    "facebook TEXT," +
                    "member_avatar TEXT," +
                    "member_name TEXT" +
                    " )");

        }
        catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Treats a downgrade like an upgrade, so all tables are dropped and recreated and stored
        // rows are lost either way.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS bookmark_table");
            db.execSQL("DROP TABLE IF EXISTS room_table");
            db.execSQL("DROP TABLE IF EXISTS notification_table");
            db.execSQL("DROP TABLE IF EXISTS log_table");
            db.execSQL("DROP TABLE IF EXISTS friend_table");
        }
        catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Create tables again
        onCreate(db);
    }

}
