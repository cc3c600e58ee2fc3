/*
 * Exercises the two search screens, Search2 and Search, under Robolectric against the stub forum
 * server that the StubForum rule starts for each test. A test builds the screen, submits a query
 * through its search fragment's SearchView, and calls StubForum.idle so the request and the list
 * update finish before anything is checked. Checks read the screen's result array, whose length
 * counts ad placeholder rows too, and the texts of the rows the RecyclerView binds once laid out.
 * Both screens keep their fragments in static fields, so these are cleared before each test builds
 * a screen.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule public StubForum forum = new StubForum();

    @Before
    public void freshStart() {
        // The screens keep their fragments in static fields, as one app process would; each test starts a new process
        Search2.searchFragment = null;
        Search2.optionsFragment = null;
        Search.searchFragment = null;
        Search.optionsFragment = null;
        // The rooms tab fills room_table on the first start; two of its rows
        MyApplication.database.execSQL("INSERT INTO room_table (room_id, room_type, room_order, is_fav) VALUES (?, '0', 0, 0)",
                new Object[]{"ห้องครัว:=:อาหาร:=:/forum/cooking"});
        MyApplication.database.execSQL("INSERT INTO room_table (room_id, room_type, room_order, is_fav) VALUES (?, '0', 1, 0)",
                new Object[]{"ห้องเที่ยว:=:เที่ยว:=:/forum/travel"});
    }

    /** Lays the list out tall enough for all its rows and returns the header and detail of each row. */
    static String rows(RecyclerView list) {
        // An exact 20000 px height lets the RecyclerView bind every result as a child; at a
        // screen's height only the first rows would exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.search_result_header);
            TextView detail = list.getChildAt(i).findViewById(R.id.search_result_detail);
            // Rows with no header view, such as ad rows, are left out. A hidden header gives an
            // empty string, so the not-found row reads " | " and then its message.
            if (header == null) continue;
            sb.append(header.getVisibility() == View.VISIBLE ? header.getText() : "").append(" | ").append(detail.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * setup() runs create, start and resume, which sets the static searchFragment; setQuery with
     * submit true fires the query listener.
     */
    static Search2 search2(String query) throws Exception {
        Search2 search = Robolectric.buildActivity(Search2.class, new Intent()).setup().get();
        Search2.searchFragment.searchView.setQuery(query, true);
        StubForum.idle();
        return search;
    }

    /** Lays the list out as a screen would show it and scrolls it down by dy. */
    static void scroll(RecyclerView list, int dy) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // At 800 px only part of the list is laid out, so a long scroll reaches its last row and
        // triggers the next page's load.
        list.scrollBy(0, dy);
    }

    @Test
    public void search2ListsResultsAndScrollLoadsNextPagesUntilTheLast() throws Exception {
        Search2 search = search2("ครับ");
        RecyclerView list = Search2.searchFragment.resultList;
        String shown = rows(list);
        assertTrue(shown, shown.startsWith("1. ทะเลใกล้กรุงเทพ ไปเช้าเย็นกลับ | มีที่ไหนแนะนำบ้างครับ"));
        assertTrue(shown, shown.contains("2. อวดภาพพระอาทิตย์ตกจากมือถือ | #1 สวยมากครับ\n"));
        assertEquals(11, search.searchResults.length()); // ten results and the ad row at 3

        // The second page adds two results, taking the array from 11 to 13; numbering counts
        // results only, so the last shows as 12.
        scroll(list, 3000);
        StubForum.idle();
        assertEquals(13, search.searchResults.length());
        assertTrue(rows(list).contains("12. "));
        scroll(list, 3000); // next_page was false: no page 3 is asked for
        StubForum.idle();
        assertEquals(13, search.searchResults.length());
    }

    @Test
    public void search2RefusesAnEmptyQueryAndShowsNotFound() throws Exception {
        // An empty query sends no request. A query with no match gives one row with a hidden
        // header and a not-found detail, and clicking that row starts no activity.
        Search2 search = search2("");
        assertEquals(0, search.searchResults.length());
        Search2.searchFragment.searchView.setQuery("ไม่มีคำนี้แน่นอน", true);
        StubForum.idle();
        RecyclerView list = Search2.searchFragment.resultList;
        assertEquals(" | ค้นหาไม่พบ\n", rows(list));
        list.getChildAt(0).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void search2OptionsSearchAgainInTheChosenRoom() throws Exception {
        Search2 search = search2("ครับ");
        // The options item flips the pager between results, tab 0, and options, tab 1. The
        // all-rooms button starts checked, and back on the options tab is consumed and returns to
        // results.
        shadowOf(search).clickMenuItem(R.id.search_options);
        assertEquals(1, search.viewPager.getCurrentItem());
        RadioGroup rooms = Search2.optionsFragment.roomGroup;
        assertEquals(3, rooms.getChildCount());
        assertEquals("ทั้งหมด", ((RadioButton) rooms.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) rooms.getChildAt(0)).isChecked());
        assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, search.viewPager.getCurrentItem());

        shadowOf(search).clickMenuItem(R.id.search_options);
        ((RadioButton) rooms.getChildAt(2)).setChecked(true); // ห้องเที่ยว, sent as rooms[]=travel
        // Clicked again on the options tab, the item searches the checked room and returns to
        // results; three travel topics come back.
        shadowOf(search).clickMenuItem(R.id.search_options);
        StubForum.idle();
        assertEquals(0, search.viewPager.getCurrentItem());
        String shown = rows(Search2.searchFragment.resultList);
        assertTrue(shown, shown.startsWith("1. ทะเลใกล้กรุงเทพ"));
        assertTrue(shown, shown.contains("2. เดินป่าครั้งแรก") && shown.contains("3. ไปญี่ปุ่นครั้งแรก") && !shown.contains("4. "));
    }

    @Test
    public void search2ResultOpensDisplayAtTheComment() throws Exception {
        Search2 search = search2("ครับ");
        RecyclerView list = Search2.searchFragment.resultList;
        rows(list);
        // The first result is a topic, so Display gets its URL and title but no scroll extra; the
        // second is a reply, shown as "#1", so it carries the comment anchor.
        list.getChildAt(0).performClick();
        Intent display = shadowOf(search).getNextStartedActivity();
        assertEquals(Display.class.getName(), display.getComponent().getClassName());
        assertEquals("https://pantip.com/topic/40100015", display.getStringExtra("url"));
        assertEquals("ทะเลใกล้กรุงเทพ ไปเช้าเย็นกลับ", display.getStringExtra("title"));
        assertFalse(display.hasExtra("scroll"));
        list.getChildAt(1).performClick();
        assertEquals("comment1", shadowOf(search).getNextStartedActivity().getStringExtra("scroll"));
    }

    @Test
    public void aPaidMembersResultsHaveNoEmptyRows() throws Exception {
        // the app comes back straight into the search screens: the ad indexes are those it starts with
        MyApplication.settingsEditor.putBoolean("is_paid", true).commit();
        // The paid flag is set before either screen starts, so no ad placeholders are inserted:
        // Search2 holds exactly ten results, Search twelve.
        Search2 search2 = search2("ครับ");
        assertEquals(10, search2.searchResults.length());
        assertFalse(rows(Search2.searchFragment.resultList).contains("\n | \n"));
        Search search = search("ครับ");
        assertEquals(12, search.results.length());
        assertFalse(rows(Search.searchFragment.resultList).contains("\n | \n"));
    }

    static Search search(String query) throws Exception {
        Search search = Robolectric.buildActivity(Search.class, new Intent()).setup().get();
        Search.searchFragment.searchView.setQuery(query, true);
        StubForum.idle();
        return search;
    }

    @Test
    public void searchListsTheSearchHostsResultsAndOpensDisplay() throws Exception {
        Search search = search("ครับ");
        RecyclerView list = Search.searchFragment.resultList;
        String shown = rows(list);
        assertTrue(shown, shown.startsWith("1: ทะเลใกล้กรุงเทพ ไปเช้าเย็นกลับ | มีที่ไหนแนะนำบ้างครับ ขับรถไปเอง\n2: อวดภาพ"));
        assertTrue(shown, shown.contains("12: ") && !shown.contains("13: "));
        // Rows here are numbered "n:", and a click opens Display through the search host's
        // redirect for the topic id.
        list.getChildAt(0).performClick();
        Intent display = shadowOf(search).getNextStartedActivity();
        assertEquals(Display.class.getName(), display.getComponent().getClassName());
        assertEquals("http://search.pantip.com/go?t=40100015", display.getStringExtra("url"));
        assertEquals("ทะเลใกล้กรุงเทพ ไปเช้าเย็นกลับ", display.getStringExtra("title"));

        // The same list is reused: a no-match query replaces all rows with the not-found row, and
        // a new search replaces that row again.
        Search.searchFragment.searchView.setQuery("ไม่มีคำนี้แน่นอน", true);
        StubForum.idle();
        assertEquals(" | ค้นหาไม่พบ\n", rows(list));
        Search.searchFragment.searchView.setQuery("ครับ", true);
        StubForum.idle();
        assertTrue(rows(list).startsWith("1: ทะเลใกล้กรุงเทพ ไปเช้าเย็นกลับ | "));
    }

    @Test
    public void searchPagesOnWithTheTokenAndSearchesTheChosenRoom() throws Exception {
        // A logged-in member posts ten topics through the app's own post helper, so the query
        // matches more than one page.
        forum.login("somchai", "somchai1234", "1001");
        for (int i = 1; i <= 10; i++)
            MainActivity.postData("https://pantip.com/forum/new_topic/save", "value%5Btopic%5D%5Braw%5D=" + java.net.URLEncoder.encode("กระทู้ทดสอบครับ " + i, "UTF-8")
                    + "&value%5Bdetail%5D%5Braw%5D=x&value%5Broom_id%5D=3&topic_type=1");
        Search search = search("ครับ");
        RecyclerView list = Search.searchFragment.resultList;
        assertEquals(22, search.results.length()); // 20 results and the ad rows at 3 and 13
        // The second page adds two results and one ad row: 22 + 2 + 1 = 25, with the last result
        // numbered 22.
        scroll(list, 6000);
        StubForum.idle();
        assertEquals(25, search.results.length()); // and the ad row at 23
        assertTrue(rows(list).contains("22: ต้มยำกุ้งน้ำข้น"));
        scroll(list, 6000); // the last page: nothing more is asked for
        StubForum.idle();
        assertEquals(25, search.results.length());

        shadowOf(search).clickMenuItem(R.id.search_options);
        // The chosen-room search here starts with the tenth posted test topic and has 13 results
        // in all.
        assertEquals(1, search.pager.getCurrentItem());
        RadioGroup rooms = Search.optionsFragment.roomGroup;
        assertEquals("ห้องเที่ยว", ((RadioButton) rooms.getChildAt(2)).getText().toString());
        ((RadioButton) rooms.getChildAt(2)).setChecked(true);
        shadowOf(search).clickMenuItem(R.id.search_options);
        StubForum.idle();
        assertEquals(0, search.pager.getCurrentItem());
        String shown = rows(list);
        assertTrue(shown, shown.startsWith("1: กระทู้ทดสอบครับ 10") && shown.contains("13: ไปญี่ปุ่นครั้งแรก") && !shown.contains("14: "));
    }
}
