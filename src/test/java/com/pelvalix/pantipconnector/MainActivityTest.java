/*
 * Robolectric tests drive MainActivity against the StubForum rule and check what its rooms list,
 * tag tab, member tab and remove-ads menu show or start. Each test builds the activity, then calls
 * StubForum.idle() before it reads any view. A screen that the activity starts is checked through
 * the shadow's next started intent and is not run. The one exception is Profile, which is built
 * from that intent so the test can read the page it opens on. A test that needs a member logs in
 * on the rule before it builds the activity.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.play.iab.util.BillingHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed screen size decides how many rows the lists lay out, and the tests read rows through
 * getChildAt, which only sees rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MainActivityTest {
    /**
     * Each test gets a new rule; calling its login before a screen is built makes that screen see
     * a logged-in member.
     */
    @Rule
    public StubForum forum = new StubForum();

    @Test
    public void launcherListsTheSeededRooms() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubForum.idle();
        ExpandableListView rooms = (ExpandableListView) activity.findViewById(R.id.lv_rooms);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rooms.getChildCount(); i++) {
            // Rows without a list_item view are skipped, so only room names are collected, in
            // display order.
            View row = rooms.getChildAt(i).findViewById(R.id.list_item);
            if (row != null)
                shown.add(((TextView) row).getText().toString());
        }
        assertEquals(Arrays.asList("พันทิป", "ห้องครัว", "ห้องเที่ยว", "ห้องหนัง", "ห้องไอที", "ห้องบ้าน"), shown);
    }

    @Test
    public void roomTapOpensTopicListWithItsUrl() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubForum.idle();
        ExpandableListView rooms = (ExpandableListView) activity.findViewById(R.id.lv_rooms);
        // Group 1, child 1 is packed into one long value and turned into a flat position that
        // counts headers and expanded children. getChildAt takes that position minus the first
        // visible one, because it indexes laid-out rows only.
        int position = rooms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        rooms.performItemClick(rooms.getChildAt(position - rooms.getFirstVisiblePosition()), position, rooms.getItemIdAtPosition(position));

        // The activity is not really started; its intent is read from the shadow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicList.class.getName(), next.getComponent().getClassName());
        assertEquals("/forum/cooking", next.getStringExtra("url"));
        assertEquals("ห้องครัว", next.getStringExtra("name"));
    }

    @Test
    public void tagsTabListsTheMembersFollowedAndBlockedTagsOnStart() throws Exception {
        // Arguments are user name, password and member id.
        forum.login("somchai", "somchai1234", "1001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubForum.idle();
        // The tab is found by its title rather than a fixed index; false skips the smooth scroll.
        MainActivity.viewPager.setCurrentItem(MainActivity.pagerAdapter.pageTitles.indexOf(activity.getString(R.string.txt_tag)), false);
        StubForum.idle();
        ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.lv_tag_groups);
        List<String> shown = new ArrayList<>();
        // Here every child is a TextView: the two group titles each followed by their one tag.
        for (int i = 0; i < groups.getChildCount(); i++)
            shown.add(((TextView) groups.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList(activity.getString(R.string.txt_fav_tags), "อาหารไทย",
                activity.getString(R.string.txt_disabled_tags), "ซีรีส์เกาหลี"), shown);
    }

    @Test
    public void memberTabsOwnTopicsRowOpensProfileOnTheOwnTopics() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubForum.idle();
        MainActivity.viewPager.setCurrentItem(2, false);
        StubForum.idle();
        ArrayList<View> found = new ArrayList<>();
        // The own-topics row is found by its text; the walk below climbs to the direct child of
        // the ListView, which is the row that performItemClick needs.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.txt_tab_own), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView member = (ListView) row.getParent();
        member.performItemClick(row, member.getPositionForView(row), 0);
        Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        StubForum.idle();
        // The Profile built from the intent must open on the own-topics page.
        assertEquals(activity.getString(R.string.txt_tab_own), profile.pagerAdapter.getPageTitle(profile.viewPager.getCurrentItem()));
    }

    @Test
    public void removeAdsFollowsTheStoresInventoryAndAFailedPurchaseStaysUnpaid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubForum.idle();
        // Going through the remove-ads item without owning it leaves is_paid false.
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ads);
        assertFalse(MyApplication.settings.getBoolean("is_paid", false));

        // Marks the key as owned, so a freshly built MainActivity finds it in the store's
        // inventory and sets is_paid.
        BillingHelper.ownForTest(MainActivity.removeAdsKey);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            StubForum.idle();
            assertTrue(MyApplication.settings.getBoolean("is_paid", false));
        } finally {
            // Cleared in finally so later tests never see the item owned.
            BillingHelper.ownForTest(null);
        }
    }
}
