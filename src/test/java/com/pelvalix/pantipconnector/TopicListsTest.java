/*
 * Robolectric tests for the topic list screens: TopicList with its tab fragments, plus Recommend,
 * HotTopic, PantipPick, PantipTrend and Club, fed by the StubForum rule's server. start() runs
 * setup and then StubForum.idle, so the screen's requests have answered before a test looks. Tests
 * then read the fragments' data arrays, or lay a list out at a fixed size so its rows are bound
 * and read their texts. Taps go through each list's own click path, and started() takes the next
 * intent the activity started and checks its target.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopicListsTest {
    @Rule public StubForum forum = new StubForum();

    /**
     * Titles of two topics the stub serves, compared with row texts and intent extras.
     */
    static final String TOM_YUM = "ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", PLANTS = "ต้นไม้ในร่มที่เลี้ยงง่าย ไม่ต้องรดน้ำบ่อย";

    static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StubForum.idle();
        return activity;
    }

    static Intent screen(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static TopicList topicList(String url, String name) throws Exception {
        Intent intent = screen(TopicList.class).putExtra("url", url);
        // The name extra is added only when given, so passing null tests a screen that takes its
        // title from the loaded page.
        return start(TopicList.class, name == null ? intent : intent.putExtra("name", name));
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
    }

    static void layout(View list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** The text of view id in every row of the list, laid out tall enough to hold them all. */
    static List<String> shown(ViewGroup list, int id) {
        // Rows whose layout lacks the id, such as ad rows, add nothing.
        layout(list, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static View row(ViewGroup list, int position) {
        layout(list, 20000);
        // RecyclerView rows are looked up by adapter position. For a ListView, the child index is
        // the position minus the first visible position, which is 0 after a full-height layout.
        return list instanceof RecyclerView ? ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView
                : list.getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition());
    }

    /** Lays the screen out at 480 x 800 px: the first row after the list's padding header starts at or below the tab strip. */
    static void assertFirstRowBelowTabs(Activity activity, ViewGroup list) {
        // Positions are window coordinates, so the strip's bottom is its y plus its height. Child
        // 0 of the list is the padding header, so child 1 is compared.
        View screen = activity.getWindow().getDecorView(), tabStrip = activity.findViewById(R.id.tabs);
        layout(screen, 800);
        int[] tabs = new int[2], first = new int[2];
        tabStrip.getLocationInWindow(tabs);
        list.getChildAt(1).getLocationInWindow(first);
        assertTrue(first[1] >= tabs[1] + tabStrip.getHeight());
    }

    static void tap(AdapterView<?> list, int position) {
        // Passes the row view, position and id as a real tap would, so the screen's item click
        // listener runs.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Scrolls a list laid out 800 px high as far down as it goes. */
    static void scrollDown(RecyclerView list) throws Exception {
        layout(list, 800);
        // A 100000 px scroll exceeds any content, so the list stops at its last row and its
        // load-more check fires.
        list.scrollBy(0, 100000);
        StubForum.idle();
    }

    /** Picks entry index of the context menu a long press opened. */
    static void pickFromContextMenu(int index) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        StubForum.idle();
    }

    static Intent started(Activity activity, Class<?> screen) {
        // Takes the next started intent off the activity's record, so successive calls check
        // successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static List<String> topicIds(TopicListFragment fragment) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < fragment.topics.length(); i++) {
            JSONObject topic = fragment.topics.optJSONObject(i);
            // Entries without _id, such as ad slots, are skipped. The first six characters are
            // dropped, so an _id of 40100016 gives 16.
            if (topic != null && topic.has("_id")) ids.add(topic.optString("_id").substring(6));
        }
        return ids;
    }

    @Test
    public void roomOpensOnTopicsWithItsTabsIconAndMember() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        TopicList list = topicList("/forum/home", "ห้องบ้าน");
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < list.pagerAdapter.getCount(); i++) tabs.add(list.pagerAdapter.getPageTitle(i).toString());
        assertEquals(Arrays.asList("แนะนำ", "กระทู้", "ยอดนิยม", "แท็ก", "คลับ"), tabs);
        assertEquals(1, list.viewPager.getCurrentItem());
        assertEquals(R.drawable.room_home, shadowOf(list.iconView.getDrawable()).getCreatedFromResId());
        // After the screen starts, profile_image holds the stub's avatar path for the logged-in
        // member id.
        assertEquals(forum.server.url() + "/images/avatar/1001_l.png", MyApplication.settings.getString("profile_image", ""));
        assertFirstRowBelowTabs(list, list.topicListFragment.topicList);
        assertEquals(Arrays.asList(PLANTS), shown(list.topicListFragment.topicList, R.id.topic_name));

        // Row 0 is the padding header, so row 1 is the first topic.
        row(list.topicListFragment.topicList, 1).performClick();
        assertEquals("40100009", started(list, Display.class).getStringExtra("topic_id"));
    }

    @Test
    public void roomTabsListTheRoomsBestTrendTagsAndClubs() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        TopicList list = topicList("/forum/home", "ห้องบ้าน");
        assertEquals(Arrays.asList(PLANTS), list.recommendFragment.titles);
        assertEquals(Arrays.asList(PLANTS), list.trendFragment.topicTitles);
        // In the recommend ListView, position 1 is its first topic, which opens Display with that
        // topic's id and title.
        tap(list.recommendFragment.listView, 1);
        Intent display = started(list, Display.class);
        assertEquals("40100009", display.getStringExtra("topic_id"));
        assertEquals(PLANTS, display.getStringExtra("title"));

        // The tag tab fills once selected and idled; tapping a tag opens TopicList on that tag's
        // path and name.
        list.viewPager.setCurrentItem(3);
        StubForum.idle();
        assertEquals(Arrays.asList("ตกแต่งบ้าน", "ต้นไม้"), list.tagFragment.tagNames);
        ListView tags = (ListView) list.tagFragment.getView().findViewById(R.id.lv_TopicList);
        tap(tags, 2);
        Intent tag = started(list, TopicList.class);
        assertEquals("/tag/ต้นไม้", tag.getStringExtra("url"));
        assertEquals("ต้นไม้", tag.getStringExtra("name"));
        // A long press on row 1 opens the context menu, and entry 0 adds that tag to the
        // favourites, which the toast confirms.
        tags.showContextMenuForChild(row(tags, 1));
        pickFromContextMenu(0);
        assertEquals(list.getString(R.string.txt_added_to_favorites_tags), ShadowToast.getTextOfLatestToast());

        list.viewPager.setCurrentItem(4);
        StubForum.idle();
        assertEquals(Arrays.asList("คลับคนรักแมว"), list.clubFragment.titles);
        tap((ListView) list.clubFragment.getView().findViewById(R.id.lv_TopicList), 1);
        assertEquals("/club/7001", started(list, TopicList.class).getStringExtra("url"));
    }

    @Test
    public void topicsPageOnScrollHideBlockedAndGreyRead() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // A friend_table entry with member_type 1 hides that member's topics. The log_table entry
        // marks topic 40100001 as read with count1 3.
        MyApplication.database.execSQL("INSERT INTO friend_table (member_id, member_type, member_name) VALUES (?, ?, ?)", new Object[]{1005, 1, "dao"});
        MyApplication.database.execSQL("INSERT INTO log_table (topic_id, count1) VALUES (?, ?)", new Object[]{40100001, 3});
        TopicList list = topicList("/forum/all", "ทุกห้อง");
        TopicListFragment fragment = list.topicListFragment;
        // dao's 14 and 5 are hidden, so is 7 (tag ซีรีส์เกาหลี blocked)
        assertEquals(Arrays.asList("16", "15", "10", "09", "08", "06", "04"), topicIds(fragment));
        // a pull to refresh after a scroll: the next page still loads once
        layout(fragment.topicList, 150);
        fragment.topicList.scrollBy(0, 1);
        // The refresh listener is called directly after a 1 px scroll of a 150 px list. Scrolling
        // to the end must then add the second page exactly once, giving ten distinct ids in order.
        new TopicRefreshListener(fragment).onRefresh();
        StubForum.idle();
        scrollDown(fragment.topicList);
        assertEquals(Arrays.asList("16", "15", "10", "09", "08", "06", "04", "03", "02", "01"), topicIds(fragment));

        // Row 4 is the ad slot. The last row is the read topic, in the disabled tag colour with
        // its comment difference shown.
        assertTrue(row(fragment.topicList, 4) instanceof AdView);
        View read = row(fragment.topicList, fragment.topics.length() - 1);
        assertEquals(TOM_YUM, ((TextView) read.findViewById(R.id.topic_name)).getText().toString());
        assertEquals("6", ((TextView) read.findViewById(R.id.comment_diff)).getText().toString());
        assertEquals(View.VISIBLE, read.findViewById(R.id.comment_diff).getVisibility());
        assertEquals(MainActivity.disabledTagColor, ((TextView) read.findViewById(R.id.topic_name)).getCurrentTextColor());
    }

    @Test
    public void filterByTypeAndSettingToggles() throws Exception {
        TopicList list = topicList("/forum/all", "ทุกห้อง");
        // Choosing a type reloads the list with that type only: four question topics.
        menu(list).performIdentifierAction(R.id.filter_question, 0);
        StubForum.idle();
        assertEquals(Arrays.asList("14", "09", "08", "03"), topicIds(list.topicListFragment));
        // another type picked while the last one still loads: only the new type's topics
        menu(list).performIdentifierAction(R.id.filter_chat, 0);
        menu(list).performIdentifierAction(R.id.filter_question, 0);
        StubForum.idle();
        assertEquals(Arrays.asList("14", "09", "08", "03"), topicIds(list.topicListFragment));

        // The item flips the stored show_cover_image, which defaults to true, and its check mark
        // to match.
        menu(list).performIdentifierAction(R.id.show_cover_image, 0);
        assertEquals(false, MyApplication.settings.getBoolean("show_cover_image", true));
        assertEquals(false, menu(list).findItem(R.id.show_cover_image).isChecked());
    }

    @Test
    public void tagPageFollowsAndBlocksItsTag() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        TopicList list = topicList("/tag/ต้นไม้", "ต้นไม้");
        // A tag page hides the tab strip and has a single page.
        assertEquals(View.GONE, list.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, list.pagerAdapter.getCount());
        assertEquals(Arrays.asList("09"), topicIds(list.topicListFragment));

        // Following the tag shows the favourites toast; after a refresh, the tag is in
        // MainActivity.favoriteTags.
        menu(list).performIdentifierAction(R.id.add_tag, 0);
        StubForum.idle();
        assertEquals(list.getString(R.string.txt_added_to_favorites_tags), ShadowToast.getTextOfLatestToast());
        new TopicRefreshListener(list.topicListFragment).onRefresh();
        StubForum.idle();
        assertTrue(MainActivity.favoriteTags.contains("ต้นไม้"));

        // no reply at all is no success
        System.setProperty("forum.server", "http://127.0.0.1:1");
        menu(list).performIdentifierAction(R.id.block_tag, 0);
        StubForum.idle();
        System.setProperty("forum.server", forum.server.url());
        assertNotEquals(list.getString(R.string.txt_added_to_disabled_tag), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clubPageWithoutNameTakesTheClubsTitle() throws Exception {
        // With no name extra, the title comes from the club page that was loaded.
        TopicList list = topicList("/club/7001", null);
        assertEquals("คลับคนรักแมว", list.titleView.getText().toString());
        assertEquals(Arrays.asList("12"), topicIds(list.topicListFragment));
    }

    @Test
    public void newTopicFromARoomOrAClubAndHomeFinishes() throws Exception {
        TopicList room = topicList("/forum/cooking", "ห้องครัว");
        // new1 gets the room's name when started from a room, and the club's url when started from
        // a club; the home button finishes the screen.
        menu(room).performIdentifierAction(R.id.new_topic, 0);
        assertEquals("ห้องครัว", started(room, new1.class).getStringExtra("name"));
        shadowOf(room).clickMenuItem(android.R.id.home);
        assertTrue(room.isFinishing());

        TopicList club = topicList("/club/7002", "คลับนักวิ่ง");
        menu(club).performIdentifierAction(R.id.new_topic, 0);
        assertEquals("/club/7002", started(club, new1.class).getStringExtra("club_url"));
    }

    @Test
    public void recommendLoadsARoomWeekByWeek() throws Exception {
        start(MainActivity.class, screen(MainActivity.class));
        Recommend recommend = start(Recommend.class, screen(Recommend.class));
        // Tapping a room in the first tab moves the static pager to the topic tab, 1.
        tap((ListView) recommend.roomFragment.getView().findViewById(R.id.lv_TopicList), 1);
        StubForum.idle();
        assertEquals(1, Recommend.pager.getCurrentItem());
        // Each layout at 800 px followed by idle lets the list reach its end and ask for the next
        // week; three rounds cover the weeks the stub serves.
        for (int i = 0; i < 3; i++) {
            layout(recommend.topicFragment.getView().findViewById(R.id.lv_TopicList), 800);
            StubForum.idle();
        }
        // week 1 has no voted cooking topic, week 2 has two, week 3 none: the paging stops
        List<String> names = new ArrayList<>();
        JSONArray topics = Recommend.TopicFragment.topics;
        for (int i = 0; i < topics.length(); i++) names.add(topics.getJSONObject(i).getString("topic_name"));
        assertEquals(Arrays.asList("ไม่พบ", TOM_YUM, "โพล: อาหารไทยจานไหนที่คุณชอบที่สุด"), names);
        // Position 1 is the first voted topic, whose id is opened in Display.
        tap((ListView) recommend.topicFragment.getView().findViewById(R.id.lv_TopicList), 1);
        assertEquals("40100001", started(recommend, Display.class).getStringExtra("topic_id"));
    }

    @Test
    public void hotTopicsShowEveryTopicBesideItsAdsInTheChosenOrder() throws Exception {
        // titles starts with the chat topic; the bound rows show 16 distinct non-empty titles, and
        // row 13 is an ad slot.
        HotTopic hot = start(HotTopic.class, screen(HotTopic.class));
        assertEquals("คุยกันยาวๆ: เล่าเรื่องวันนี้ของคุณ", hot.titles.get(0));
        List<String> titles = shown(hot.recyclerView, R.id.topic_name);
        assertEquals(16, new HashSet<>(titles).size());
        assertFalse(titles.contains(""));
        assertTrue(row(hot.recyclerView, 13) instanceof AdView);
        String fourth = ((TextView) row(hot.recyclerView, 4).findViewById(R.id.topic_name)).getText().toString();
        row(hot.recyclerView, 4).performClick();
        assertEquals(fourth, started(hot, Display.class).getStringExtra("title"));

        // With the tag ข่าว disabled, menu item b reloads the list: topic 40100005 is gone,
        // TOM_YUM comes first, and hot_filter is stored as "2".
        MainActivity.disabledTags.add("ข่าว");
        menu(hot).performIdentifierAction(R.id.b, 0);
        StubForum.idle();
        assertFalse(hot.topicIds.contains("40100005"));
        assertEquals(TOM_YUM, hot.titles.get(0));
        assertEquals("2", MyApplication.settings.getString("hot_filter", ""));
        row(hot.recyclerView, 0).performClick();
        assertEquals("40100001", started(hot, Display.class).getStringExtra("topic_id"));
    }

    @Test
    public void pantipPickReadsTheHomePageThenPagesOn() throws Exception {
        PantipPick pick = start(PantipPick.class, screen(PantipPick.class));
        // The home page gives five picks and an empty object at index 3, the ad slot, and sets
        // nextPage to "2".
        assertEquals(6, pick.picks.length());
        assertEquals(0, pick.picks.getJSONObject(3).length());
        assertEquals("2", pick.nextPage);
        String first = pick.picks.getJSONObject(0).getString("topic_id");
        // Scrolling to the end loads page 2: five more picks, 11 entries in all, and nextPage
        // becomes "3".
        scrollDown(pick.recyclerView);
        assertEquals(11, pick.picks.length());
        assertEquals("3", pick.nextPage);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pick.picks.length(); i++) ids.add(pick.picks.getJSONObject(i).optString("topic_id"));
        // optString gives "" for the empty ad object, so the distinct ids minus that one must be
        // 10: no pick repeats across the two pages.
        assertEquals(10, new HashSet<>(ids).size() - 1);
        // the page after reaches the ad index 13 again
        scrollDown(pick.recyclerView);
        assertEquals(17, pick.picks.length());
        assertEquals(0, pick.picks.getJSONObject(13).length());
        // Page 3 adds six entries, one of them the ad slot at 13; all 15 bound pick names are
        // distinct.
        assertEquals(15, new HashSet<>(shown(pick.recyclerView, R.id.pick_name)).size());
        row(pick.recyclerView, 0).performClick();
        assertEquals(first, started(pick, Display.class).getStringExtra("topic_id"));
    }

    @Test
    public void aPaidMemberGetsNoEmptyCardsWhereAdsWouldBe() throws Exception {
        // the app comes back straight into these screens: the ad indexes are those it starts with
        MyApplication.settingsEditor.putBoolean("is_paid", true).commit();
        PantipPick pick = start(PantipPick.class, screen(PantipPick.class));
        // Without ad slots, the home page gives exactly five picks and no card with an empty name.
        assertEquals(5, pick.picks.length());
        assertFalse(shown(pick.recyclerView, R.id.pick_name).contains(""));
        PantipTrend trend = start(PantipTrend.class, screen(PantipTrend.class));
        List<String> titles = shown(trend.recyclerView, R.id.pick_name);
        assertEquals(16, titles.size());
        assertFalse(titles.contains(""));
        TopicList list = topicList("/forum/all", "ทุกห้อง");
        assertFalse(shown(list.topicListFragment.topicList, R.id.topic_name).contains(""));
    }

    @Test
    public void pantipTrendKeepsEveryTopicBesideItsAds() throws Exception {
        PantipTrend trend = start(PantipTrend.class, screen(PantipTrend.class));
        List<String> titles = shown(trend.recyclerView, R.id.pick_name);
        assertEquals(16, new HashSet<>(titles).size());
        assertFalse(titles.contains(""));
        row(trend.recyclerView, 0).performClick();
        assertEquals("40100016", started(trend, Display.class).getStringExtra("topic_id"));
    }

    @Test
    public void clubsSearchOpenAndAddToFavourites() throws Exception {
        start(MainActivity.class, screen(MainActivity.class));
        Club club = start(Club.class, screen(Club.class));
        // All three clubs are listed before any query.
        assertEquals(3, club.filteredClubs.length());
        SearchView search = (SearchView) menu(club).findItem(R.id.action_search).getActionView();
        // The query filters as it is typed, without a submit. "เลนส์" is not in the matching
        // club's name, so the filter looks beyond names.
        search.setQuery("เลนส์", false);
        assertEquals(Arrays.asList("คลับถ่ายภาพ"), shown(club.recyclerView, R.id.club_name));
        search.setQuery("แมว", false);
        assertEquals(Arrays.asList("คลับคนรักแมว"), shown(club.recyclerView, R.id.club_name));

        row(club.recyclerView, 0).performClick();
        Intent intent = started(club, TopicList.class);
        assertEquals("/club/7001", intent.getStringExtra("url"));
        assertEquals("คลับคนรักแมว", intent.getStringExtra("name"));

        // A long press opens the context menu; entry 0 stores the club in room_table with is_fav
        // 1, its room_id packing name, a second text and the club path with ":=:".
        assertTrue(row(club.recyclerView, 0).performLongClick());
        pickFromContextMenu(0);
        Cursor favourite = MyApplication.database.rawQuery("SELECT room_id FROM room_table WHERE is_fav = 1", null);
        assertTrue(favourite.moveToFirst());
        assertEquals("คลับคนรักแมว:=:รวมทาสแมว แบ่งปันเรื่องน้องเหมียว:=:/club/7001", favourite.getString(0));
        favourite.close();
    }
}
