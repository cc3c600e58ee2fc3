/*
 * Robolectric tests that drive the Bookmark, History, Offline and Settings screens and the backup
 * import as a user would, then check the SQLite tables, shared settings and files those screens
 * change. A StubForum rule provides login and an idle() call, which runs after each step that
 * starts background work so its results land before the assertions. The helpers insert rows, press
 * buttons on the latest dialog, tap list rows and read row titles.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookmarksSettingsTest {
    @Rule public StubForum forum = new StubForum();

    /**
     * Inserts one row from alternating column-name and value arguments, storing each value as its
     * String.valueOf, so row("t", "a", 1) puts "1" into column a. An odd argument count reads past
     * the end and throws.
     */
    static void row(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        MyApplication.database.insert(table, null, v);
    }

    /**
     * Returns the last dialog shown anywhere in the test, so a check made after an action sees
     * that action's dialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks a button of the latest dialog by its DialogInterface constant, then idles so any work
     * the click starts can finish.
     */
    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        StubForum.idle();
    }

    /**
     * Reads the dialog's standard message view; this throws if the dialog has no message.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a row of the list as the user would and returns the screen that opens. */
    static Intent tap(Activity a, int listId, int position) throws Exception {
        ListView lv = a.findViewById(listId);
        // A fresh row view is built from the adapter, so the click does not depend on the list
        // having laid out its children.
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, position);
        StubForum.idle();
        // Returns null when the tap starts nothing, which the empty-placeholder test relies on.
        return shadowOf(a).getNextStartedActivity();
    }

    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, and the
        // first match is clicked; if nothing matches, get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String title(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        View row = lv.getAdapter().getView(position, null, lv);
        // Every screen tested here uses club_name for the row title.
        return ((TextView) row.findViewById(R.id.club_name)).getText().toString();
    }

    @Test
    public void bookmarkAsksForALoginThenListsSearchesAndOpensTheTappedTopic() throws Exception {
        Bookmark out = Robolectric.buildActivity(Bookmark.class).setup().get();
        // Logged out, Bookmark opens with the login prompt, and accepting it finishes the screen.
        assertEquals(out.getString(R.string.txt_please_login), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(out.isFinishing());

        forum.login("somchai", "somchai1234", "1001");
        row("bookmark_table", "topic_id", 40100001, "title", "ต้มยำกุ้ง", "bookmark_location", "12");
        row("bookmark_table", "topic_id", 40100002, "title", "แกงเขียวหวาน", "bookmark_location", "34");
        Bookmark b = Robolectric.buildActivity(Bookmark.class).setup().get();
        StubForum.idle();
        // Row 0 is the second insert, which also has the larger topic id.
        assertEquals("แกงเขียวหวาน", title(b, R.id.lv_bookmark, 0));

        // With submit false the query still filters at once, leaving only the one title that
        // contains it.
        b.searchView.setQuery("ต้มยำ", false);
        assertEquals(1, ((ListView) b.findViewById(R.id.lv_bookmark)).getAdapter().getCount());
        Intent opened = tap(b, R.id.lv_bookmark, 0);
        assertEquals(Display.class.getName(), opened.getComponent().getClassName());
        assertEquals("40100001", opened.getStringExtra("topic_id"));
        // bookmark_location travels to Display as the string extra scroll.
        assertEquals("12", opened.getStringExtra("scroll"));
    }

    @Test
    public void historyListsNewestFirstSearchesOpensAndClears() throws Exception {
        // unixtime decides the order: this row is inserted first but has the later time, 200, so
        // it is listed first.
        row("log_table", "topic_id", 40100001, "title", "ต้มยำกุ้ง", "unixtime", 200);
        row("log_table", "topic_id", 40100002, "title", "แกงเขียวหวาน", "unixtime", 100);
        History h = Robolectric.buildActivity(History.class).setup().get();
        StubForum.idle();
        assertEquals("ต้มยำกุ้ง", title(h, R.id.lv_history, 0));

        // filterHistory keeps only the title containing the text, so row 0 becomes the second
        // topic.
        h.filterHistory("แกง");
        Intent opened = tap(h, R.id.lv_history, 0);
        assertEquals("40100002", opened.getStringExtra("topic_id"));

        shadowOf(h).clickMenuItem(R.id.clear_history);
        // Clearing asks for confirmation first; only the positive press empties log_table and
        // leaves the placeholder row.
        press(DialogInterface.BUTTON_POSITIVE);
        try (Cursor c = MyApplication.database.rawQuery("SELECT * FROM log_table", null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals("ไม่มี", title(h, R.id.lv_history, 0));
    }

    @Test
    public void offlineOpensWithNoNetworkInTheChosenThemeListsOpensAndRemovesSavedTopics() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Offline must still open: no dialog appears and the screen does
        // not finish.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyApplication.settingsEditor.putInt("themes", 2).commit();
        // A saved topic is a folder named by topic id under offlineDir, holding topic_name.dat
        // with the title.
        File dir = new File(MainActivity.offlineDir, "40100001");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "topic_name.dat"))) {
            w.write("ต้มยำกุ้ง");
        }
        Offline o = Robolectric.buildActivity(Offline.class).setup().get();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        assertFalse(o.isFinishing());
        // A themes value of 2 must give AppTheme_Black.
        assertEquals(R.style.AppTheme_Black, (int) shadowOf(o).callGetThemeResId());
        assertEquals("ต้มยำกุ้ง", title(o, R.id.lv_offline, 0));
        Intent opened = tap(o, R.id.lv_offline, 0);
        assertEquals("40100001", opened.getStringExtra("topic_id"));
        assertTrue(opened.hasExtra("offline"));

        final ListView lv = o.findViewById(R.id.lv_offline);
        // The context menu is bypassed; a RoboMenuItem whose menu info points at row 0 goes
        // straight to the handler.
        o.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(lv, 0, 0);
            }
        });
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the removal deletes the whole topic folder, and the list falls back to its
        // placeholder.
        assertFalse(dir.exists());
        assertEquals("ไม่มี", title(o, R.id.lv_offline, 0));
    }

    @Test
    public void settingsWriteEachChoiceAtOnceAndClearTheCache() throws Exception {
        // Each control writes its setting as soon as it is clicked, with no separate save step.
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        StubForum.idle();
        ((CompoundButton) s.findViewById(R.id.use_image_cache)).performClick();
        assertFalse(MyApplication.settings.getBoolean("is_use_cache", true));
        ((CompoundButton) s.findViewById(R.id.tab_trend)).performClick();
        assertFalse(MyApplication.settings.getBoolean("tab_trend", true));
        ((CompoundButton) s.findViewById(R.id.follow4)).performClick();
        // follow4 stores the number 4 under auto_follow_topic2.
        assertEquals(4, MyApplication.settings.getInt("auto_follow_topic2", 0));
        click(s, "Google Text-to-speech");
        assertEquals("market://details?id=com.google.android.tts", shadowOf(s).getNextStartedActivity().getDataString());

        // Page 2 holds the layout choices; idling lets the page build before its views are looked
        // up.
        s.viewPager.setCurrentItem(2);
        StubForum.idle();
        ((CompoundButton) s.findViewById(R.id.radio_simple)).performClick();
        assertEquals("0", MyApplication.settings.getString("layout_predefine", ""));
        // radio_simple stores preset "0" and hides bookmarks; radio_card then stores border "1"
        // and shows them again.
        assertFalse(MyApplication.settings.getBoolean("layout_show_bookmark", true));
        ((CompoundButton) s.findViewById(R.id.radio_card)).performClick();
        assertEquals("1", MyApplication.settings.getString("layout_border", ""));
        assertTrue(MyApplication.settings.getBoolean("layout_show_bookmark", false));

        click(s, "ดูตัวอย่างกระทู้");
        // The preview entry always opens the same fixed sample topic id.
        assertEquals("30008637", shadowOf(s).getNextStartedActivity().getStringExtra("topic_id"));

        File offline = new File(MainActivity.offlineDir, "40100001");
        File image = new File(MainActivity.imageCacheDir, "a.png");
        offline.mkdirs();
        image.getParentFile().mkdirs();
        image.createNewFile();
        // Clearing takes two confirmations: the first deletes only image cache files, and a second
        // dialog asks before offline topics are deleted.
        s.findViewById(R.id.btn_clear_cache).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(image.exists());
        assertTrue(offline.exists());
        assertEquals(s.getString(R.string.txt_delete_offline), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(offline.exists());

        ((CompoundButton) s.findViewById(R.id.theme2)).performClick();
        assertEquals(2, MyApplication.settings.getInt("themes", 0));
        // A theme change also flags the home screen for a rebuild.
        assertTrue(MainActivity.homeRebuildNeeded);
    }

    @Test
    public void turningOnTheBackupThenLeavingSettingsBacksUpAndANewInstallImportsIt() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // Member 1001's theme, signature, tab choice, favourite room and friend are the data that
        // the backup must carry across.
        MyApplication.settingsEditor.putInt("themes", 3).putString("signature", "จากห้องครัว").putBoolean("tab_club", false).commit();
        // room_id joins its three parts with :=:.
        row("room_table", "room_id", "ห้องครัว:=:อาหาร:=:/forum/cooking", "room_type", 0, "room_order", 0, "is_fav", 1);
        row("friend_table", "member_id", 1002, "member_name", "malee", "member_type", 0, "member_avatar", "a.png");
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        CompoundButton autoSave = settings.get().findViewById(R.id.auto_save_settings);
        assertFalse(autoSave.isChecked());
        autoSave.performClick();
        // The backup is taken while the activity is torn down, and idle waits for it to finish.
        settings.pause().stop().destroy();
        StubForum.idle();

        // a new install: the same member, nothing else
        MyApplication.database.execSQL("DELETE FROM room_table");
        MyApplication.database.execSQL("DELETE FROM friend_table");
        // Data and settings are wiped and the same login is set again, so only the member id ties
        // the new install to the backup.
        MyApplication.settingsEditor.clear().commit();
        forum.login("somchai", "somchai1234", "1001");
        Robolectric.buildActivity(MainActivity.class).setup();
        StubForum.idle();
        // MainActivity offers the stored backup in a dialog, and accepting it imports the data.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(3, MyApplication.settings.getInt("themes", 0));
        assertEquals("จากห้องครัว", MyApplication.settings.getString("signature", ""));
        assertFalse(MyApplication.settings.getBoolean("tab_club", true));
        try (Cursor c = MyApplication.database.rawQuery("SELECT room_id FROM room_table WHERE is_fav = 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ห้องครัว:=:อาหาร:=:/forum/cooking", c.getString(0));
        }
        try (Cursor c = MyApplication.database.rawQuery("SELECT member_name FROM friend_table", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("malee", c.getString(0));
        }
    }

    @Test
    public void bookmarkShowsThe500NewestAndItsEmptyPlaceholderOpensNothing() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        Bookmark empty = Robolectric.buildActivity(Bookmark.class).setup().get();
        assertEquals("ไม่มี", title(empty, R.id.lv_bookmark, 0));
        // Tapping the empty placeholder starts no activity.
        assertEquals(null, tap(empty, R.id.lv_bookmark, 0));

        // 501 bookmarks are inserted, one more than the list shows.
        for (int i = 1; i <= 501; i++)
            row("bookmark_table", "topic_id", 40000000 + i, "title", "กระทู้ " + i, "bookmark_location", "0");
        Bookmark b = Robolectric.buildActivity(Bookmark.class).setup().get();
        ListView lv = b.findViewById(R.id.lv_bookmark);
        assertEquals(500, lv.getAdapter().getCount());
        // Only 500 rows show, with bookmark 501 first, so the oldest bookmark is the one left out.
        assertEquals("กระทู้ 501", title(b, R.id.lv_bookmark, 0));
    }

    @Test
    public void importSkipsOnlyAMalformedRoomAndReadsFlagsAsOneOrZero() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // In this string rooms are separated by ;;; and their fields by ;;. The middle entry has a
        // single field and is the malformed one, while each full entry's first field carries the
        // three parts that become room_id.
        JSONObject backup = new JSONObject().put("uid", "1001").put("date_time", "2024-01-01 10:00:00")
                .put("room", "ห้องครัว;อาหาร;/forum/cooking;;1;;0;;;เสีย;;;ห้องเที่ยว;ท่องเที่ยว;/forum/travel;;2;;0;;;")
                .put("is_use_cache", "0").put("swipe_to_exit", "1").put("font-size", "2");
        AlertDialog d = new AlertDialog.Builder(home).setMessage("?").show();
        // The listener is called directly with a positive click on a throwaway dialog, and its
        // RoomCheckTask is built on a plain activity.
        new SettingsImportListener(new MainActivity.RoomCheckTask(home), backup).onClick(d, DialogInterface.BUTTON_POSITIVE);

        try (Cursor c = MyApplication.database.rawQuery("SELECT room_id FROM room_table WHERE is_fav = 1 ORDER BY room_order", null)) {
            // Two of the three entries become favourite rooms, ordered with the travel room last.
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("ห้องเที่ยว:=:ท่องเที่ยว:=:/forum/travel", c.getString(0));
        }
        assertFalse(MyApplication.settings.getBoolean("is_use_cache", true));
        assertTrue(MyApplication.settings.getBoolean("swipe_to_exit", false));
        assertEquals(2, MyApplication.settings.getInt("font-size", 0));
        // uid identifies the backup's owner and is not copied into settings.
        assertFalse(MyApplication.settings.contains("uid"));
    }
}
