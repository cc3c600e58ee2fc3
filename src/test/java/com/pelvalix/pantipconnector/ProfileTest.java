/*
 * Robolectric tests for member profiles, the signed-in member's settings form, the friends screen
 * and the contact screen, all run against StubForum. open builds an activity from an intent whose
 * class it sets and then idles the stub, so loaded data is on screen. dialog, ok and scrollDown
 * also idle after each interaction, so assertions see the forum's reply. Settings changes are
 * checked by fetching the forum's profile or settings page with MainActivity.fetchUrl rather than
 * trusting the form. The friends test also checks the backup upload that runs when the screen is
 * destroyed with auto_save_settings on.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** A member's profile (Profile), the own settings (ProfileSettings), friends (Friend) and Contact. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A JUnit rule field, so every test gets the stub around it; tests log in through it.
     */
    @Rule public StubForum forum = new StubForum();

    /**
     * setClass changes and returns the caller's intent, so each call gets a fresh Intent. setup
     * drives the activity to resumed, and the idle lets its first load finish.
     */
    static <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        StubForum.idle();
        return a;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Idles first so a dialog opened by a pending response exists. The cast also fits
     * DatePickerDialog, which is an AlertDialog subclass.
     */
    static AlertDialog dialog() throws Exception {
        StubForum.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the positive button, then idles so toasts, dismissals and refreshes from the request
     * are in place before the next assertion.
     */
    static void ok(AlertDialog d) throws Exception {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
    }

    /**
     * Menu items are fired through performIdentifierAction on this toolbar menu, as if tapped.
     */
    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.tool_bar)).getMenu();
    }

    static String clipboard(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /**
     * Member 1001 opened with gorep lands on the comments tab, a ProfileTopicsFragment.
     */
    static Profile comments() throws Exception {
        return open(Profile.class, new Intent().putExtra("profile_id", "1001").putExtra("gorep", true));
    }

    static void scrollDown(RecyclerView list) throws Exception {
        // 5000 px is past the last loaded row, so the list reaches its end and asks for the next
        // page; the idle delivers it.
        list.scrollBy(0, 5000);
        StubForum.idle();
    }

    @Test
    public void infoTabShowsTheMember() throws Exception {
        Profile p = open(Profile.class, new Intent().putExtra("profile_id", "1001"));
        assertEquals("somchai", p.titleView.getText().toString());
        assertEquals("ชาย", text(p.findViewById(R.id.sex)));
        // The year is in the Buddhist era: 2531 is 1988 + 543.
        assertEquals("22 มิถุนายน 2531", text(p.findViewById(R.id.birth_date)));
        assertEquals("chai_old", text(p.findViewById(R.id.old_name)));
        assertEquals("somchai.example", text(p.findViewById(R.id.bloggang)));
        assertEquals("สวัสดีครับ ผม somchai ชอบอ่านกระทู้ทุกวัน", text(p.findViewById(R.id.desc)));
        // Only a lower bound is checked for the points.
        assertTrue(Integer.parseInt(text(p.findViewById(R.id.point))) > 10);

        p.findViewById(R.id.member_id).performClick();
        assertEquals("1001", clipboard(p));
        p.avatarView.performClick();
        assertEquals(p.avatarUrl, shadowOf(p).getNextStartedActivity().getStringExtra("target"));
        // The avatar opens in the viewer at its large "_l" image.
        assertTrue(p.avatarUrl.endsWith("/images/avatar/1001_l.png"));

        // Member 1001 has two stickers; the first one's dialog shows its title and description.
        ViewGroup stickers = p.findViewById(R.id.sticker_parent);
        assertEquals(2, stickers.getChildCount());
        stickers.getChildAt(0).performClick();
        AlertDialog sticker = dialog();
        assertEquals("ยืนยันตัวตนแล้ว", shadowOf(sticker).getTitle().toString());
        assertEquals("สมาชิกยืนยันตัวตน", shadowOf(sticker).getMessage().toString());
    }

    @Test
    public void commentsTabOpensATopicAtTheComment() throws Exception {
        Profile p = comments();
        Profile.ProfileTopicsFragment tab = (Profile.ProfileTopicsFragment) p.currentFragment();
        // The first page yields 11 entries; the paging test shows the next page adds 10 more.
        assertEquals(11, tab.topicsJson.length());
        TopicListsTest.assertFirstRowBelowTabs(p, tab.topicsRecyclerView);
        // Child views line up with topicsJson by index. Each row opens Display for its topic with
        // the anchor of that comment as the scroll extra.
        tab.topicsRecyclerView.getChildAt(2).performClick();
        Intent display = shadowOf(p).getNextStartedActivity();
        assertEquals(Display.class.getName(), display.getComponent().getClassName());
        assertEquals("40100016", display.getStringExtra("topic_id"));
        assertEquals("comment124-2", display.getStringExtra("scroll"));
        tab.topicsRecyclerView.getChildAt(1).performClick();
        assertEquals("comment129", shadowOf(p).getNextStartedActivity().getStringExtra("scroll"));

        // Member 1002 has no favourites. The tab then holds a single "ไม่มี" entry at index 1 with
        // hasMore false, and tapping that row starts nothing.
        Profile none = open(Profile.class, new Intent().putExtra("profile_id", "1002").putExtra("gofav", true));
        tab = (Profile.ProfileTopicsFragment) none.currentFragment();
        assertEquals("ไม่มี", tab.topicsJson.getJSONObject(1).getString("disp_topic"));
        assertFalse(tab.hasMore);
        tab.topicsRecyclerView.getChildAt(1).performClick();
        assertEquals(null, shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void tabPagesInsertAtTheirRowsAndARefreshPagesFromPageTwoAgain() throws Exception {
        Profile p = comments();
        Profile.ProfileTopicsFragment tab = (Profile.ProfileTopicsFragment) p.currentFragment();
        List<Integer> inserted = new ArrayList<>();
        // Records the start position of every insert the adapter reports.
        tab.topicsAdapterRef.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        scrollDown(tab.topicsRecyclerView);
        assertEquals(21, tab.topicsJson.length());
        // Ten inserts starting at 11 through 20 for ten new rows mean each row is inserted alone
        // at its own position, not the whole list redrawn.
        for (int i = 0; i < 10; i++) assertEquals(11 + i, (int) inserted.get(i));
        // Entry 11 is the first row of page two, kept to compare after the refresh.
        String secondPage = tab.topicsJson.get(11).toString();

        // The refresh cuts the list back to the first page's 11 entries. The next scroll must
        // fetch page two again, giving an identical entry 11; continuing from page three would
        // give a different one.
        new ProfileRefreshListener(tab).onRefresh();
        StubForum.idle();
        assertEquals(11, tab.topicsJson.length());
        scrollDown(tab.topicsRecyclerView);
        assertEquals(secondPage, tab.topicsJson.get(11).toString());
    }

    @Test
    public void menuAddsAFriendWritesAndCopiesTheLink() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // Another member's profile, viewed while logged in, shows the block item, and its menu
        // acts on member 1002.
        Profile p = open(Profile.class, new Intent().putExtra("profile_id", "1002").putExtra("username", "malee"));
        Menu menu = menu(p);
        assertTrue(menu.findItem(R.id.block_friend_container).isVisible());
        menu.performIdentifierAction(R.id.add_friend_container, 0);
        assertTrue(MainActivity.isFriendMember("1002"));

        menu.performIdentifierAction(R.id.send_message, 0);
        Intent send = shadowOf(p).getNextStartedActivity();
        // The message screen gets the member id and name from the profile's intent extras.
        assertEquals(NewMessage.class.getName(), send.getComponent().getClassName());
        assertEquals("1002", send.getStringExtra("mid"));
        assertEquals("malee", send.getStringExtra("name"));
        menu.performIdentifierAction(R.id.copy_member_url, 0);
        assertEquals("https://pantip.com/profile/1002", clipboard(p));

        Profile own = open(Profile.class, new Intent().putExtra("profile_id", "1001"));
        // On one's own profile the send-message item is hidden.
        assertFalse(menu(own).findItem(R.id.send_message).isVisible());
    }

    @Test
    public void settingsShowTheFormAndSaveIt() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // A closed local port makes the form's load fail. The real server is restored before
        // saving, so only the load is affected.
        System.setProperty("forum.server", "http://127.0.0.1:1"); // the form does not load
        ProfileSettings s = open(ProfileSettings.class, new Intent());
        System.setProperty("forum.server", forum.server.url());
        menu(s).performIdentifierAction(R.id.save_profile, 0);
        StubForum.idle();
        // Saving after the failed load must leave the stored website unchanged on the profile
        // page.
        assertTrue(MainActivity.fetchUrl("https://pantip.com/profile/1001").contains("href=\"https://somchai.example\""));

        // Reopened against the working server, the form shows the stored values.
        s = open(ProfileSettings.class, new Intent());
        assertTrue(ProfileSettings.sexMaleRadio.isChecked());
        assertTrue(ProfileSettings.showSexCheckBox.isChecked());
        assertEquals("somchai@example.com", ProfileSettings.emailButton.getText().toString());
        assertEquals("22 มิถุนายน 2531", ProfileSettings.birthdayButton.getText().toString());
        assertTrue(ProfileSettings.birthdayCondition1.isChecked());
        assertEquals("https://somchai.example", ProfileSettings.websiteText.getText().toString());
        assertEquals(View.VISIBLE, ProfileSettings.changeNameButton.getVisibility());
        assertFalse(ProfileSettings.pmTrustCheckBox.isChecked());

        s.onClick_birthday(null);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months are zero-based, so 4 is May. The button then shows 1990 + 543 = 2533.
        picker.updateDate(1990, 4, 5);
        ok(picker);
        assertEquals("5 พฤษภาคม 2533", ProfileSettings.birthdayButton.getText().toString());
        ProfileSettings.websiteText.setText("https://chai.example");
        menu(s).performIdentifierAction(R.id.save_profile, 0);
        // A save confirmation dialog appears, and the profile page then shows the new birth date
        // and website.
        assertEquals("บันทึกข้อมูลเรียบร้อยแล้ว", shadowOf(dialog()).getMessage().toString());
        String profile = MainActivity.fetchUrl("https://pantip.com/profile/1001");
        assertTrue(profile.contains("เกิดเมื่อ:  5 พฤษภาคม 2533"));
        assertTrue(profile.contains("href=\"https://chai.example\""));

        // The checkbox is stored as soon as it is clicked, without the save menu.
        ProfileSettings.pmTrustCheckBox.performClick();
        StubForum.idle();
        assertTrue(MainActivity.fetchUrl("https://pantip.com/settings/profile").contains("id=\"pm_only_trust\" checked=\"checked\""));
    }

    /**
     * Writes the image as a PNG temp file and returns its file Uri, the form a picker result
     * carries.
     */
    static Uri picture(BufferedImage image) throws Exception {
        File file = File.createTempFile("pic", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void settingsUploadAndDeleteTheAvatar() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        ProfileSettings s = open(ProfileSettings.class, new Intent());
        // Seeded random pixels keep the PNG from compressing and give the same file every run. The
        // upload is refused with a toast, and profile_image stays empty.
        BufferedImage noise = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 1000; x++) for (int y = 0; y < 1000; y++) noise.setRGB(x, y, random.nextInt());
        // 100 is the request code onActivityResult handles as a picked avatar here.
        s.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picture(noise)));
        StubForum.idle();
        assertEquals("ขนาดภาพใหญ่เกินไป", ShadowToast.getTextOfLatestToast());
        assertEquals("", MyApplication.settings.getString("profile_image", ""));

        // A small blank image is accepted. The stored avatar URL and the profile page both point
        // at the new "1001-2" image.
        s.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picture(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB))));
        StubForum.idle();
        assertTrue(MyApplication.settings.getString("profile_image", "").endsWith("/photo/avatar/1001-2_l.png"));
        assertTrue(MainActivity.fetchUrl("https://pantip.com/profile/1001").contains("/photo/avatar/1001-2_l.png"));

        s.onClick_delete_avatar(null);
        StubForum.idle();
        // Deleting falls back to the forum's unknown-avatar image.
        assertEquals("https://pantip.com/images/unknown-avatar-128x128.png", MyApplication.settings.getString("profile_image", ""));
    }

    @Test
    public void settingsChangeTheEmailAndTheNickname() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        ProfileSettings s = open(ProfileSettings.class, new Intent());
        ProfileSettings.emailButton.performClick();
        AlertDialog email = dialog();
        ((EditText) email.findViewById(R.id.new_email_ce)).setText("chai+news@example.com");
        ((EditText) email.findViewById(R.id.password_ce)).setText("wrong");
        ok(email);
        assertEquals("รหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        // On a wrong password only a toast is shown and the dialog stays open for another try.
        assertTrue(email.isShowing());
        ((EditText) email.findViewById(R.id.password_ce)).setText("somchai1234");
        // Every request that asks the default CookieHandler for cookies still goes to
        // MyApplication.cookieManager and keeps the session, except the request_ce path, which
        // throws.
        CookieHandler.setDefault(new CookieHandler() { // the connection drops on the request itself
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                if (uri.getPath().endsWith("/request_ce")) throw new IOException("connection reset");
                return MyApplication.cookieManager.get(uri, headers);
            }
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                MyApplication.cookieManager.put(uri, headers);
            }
        });
        ok(email);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        // A connection error also keeps the dialog open, so the same input can be sent again.
        assertTrue(email.isShowing());
        CookieHandler.setDefault(MyApplication.cookieManager);
        ok(email);
        assertFalse(email.isShowing());
        // After a successful request the settings page lists the new address as awaiting
        // confirmation, and a cancel button appears until it is used.
        assertTrue(MainActivity.fetchUrl("https://pantip.com/settings/profile").contains("รอยืนยัน chai+news@example.com"));
        assertEquals(View.VISIBLE, ProfileSettings.cancelEmailButton.getVisibility());
        ProfileSettings.cancelEmailButton.performClick();
        StubForum.idle();
        assertEquals(View.GONE, ProfileSettings.cancelEmailButton.getVisibility());

        ProfileSettings.changeNameButton.performClick();
        AlertDialog name = dialog();
        assertTrue(text(name.findViewById(R.id.change_name_rule)).startsWith("- เปลี่ยนนามแฝงได้ปีละ 1 ครั้ง"));
        ((EditText) name.findViewById(R.id.new_name)).setText("chai2");
        ((EditText) name.findViewById(R.id.password)).setText("somchai1234");
        ok(name);
        assertFalse(name.isShowing());
        // A pending nickname change swaps in its cancel button.
        assertEquals(View.VISIBLE, ProfileSettings.cancelChangeNameButton.getVisibility());
        ProfileSettings.cancelChangeNameButton.performClick();
        // Cancelling asks for confirmation; after OK the change button returns.
        ok(dialog());
        assertEquals(View.VISIBLE, ProfileSettings.changeNameButton.getVisibility());
        assertEquals(View.GONE, ProfileSettings.cancelChangeNameButton.getVisibility());
    }

    @Test
    public void settingsChangeThePasswordAndLogOut() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        ProfileSettings s = open(ProfileSettings.class, new Intent());
        s.findViewById(R.id.change_password).performClick();
        AlertDialog password = dialog();
        ((EditText) password.findViewById(R.id.password_current)).setText("somchai1234");
        ((EditText) password.findViewById(R.id.password_new)).setText("new");
        ((EditText) password.findViewById(R.id.password_confirm)).setText("new");
        ok(password);
        // "new" is 3 characters, under the 6 the form requires, so only a toast appears.
        assertEquals("รหัสผ่านใหม่ต้องยาวอย่างน้อย 6 ตัวอักษร", ShadowToast.getTextOfLatestToast());
        ((EditText) password.findViewById(R.id.password_new)).setText("new&pass+12~");
        ((EditText) password.findViewById(R.id.password_confirm)).setText("new&pass+12~");
        // A successful change finishes the screen and clears is_login, so a new login is needed.
        ok(password);
        assertTrue(s.isFinishing());
        assertFalse(MyApplication.settings.getBoolean("is_login", true));
        forum.login("somchai", URLEncoder.encode("new&pass+12~", "UTF-8"), "1001"); // the helper sends its values as given

        open(ProfileSettings.class, new Intent());
        ProfileSettings.changeNameButton.performClick();
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.new_name)).setText("chai2");
        ((EditText) name.findViewById(R.id.password)).setText("new&pass+12~"); // its Base64 form holds a '+'
        // Success shows the password containing & and + reached the forum intact.
        ok(name);
        assertFalse(name.isShowing());
        assertEquals(View.VISIBLE, ProfileSettings.cancelChangeNameButton.getVisibility());
    }

    @Test
    public void friendsListsAndRemovesAndSearchOpensAProfile() throws Exception {
        // The first argument sets the list: "0" lands in friends, "1" in blocked, as the
        // assertions below show.
        Profile.saveFriend("0", "1002", "malee", "", "", "");
        Profile.saveFriend("1", "1003", "wichai", "", "", "");
        forum.login("somchai", "somchai1234", "1001");
        // With auto_save_settings on, destroying the screen uploads a backup, checked at the end.
        MyApplication.settingsEditor.putBoolean("auto_save_settings", true).commit();
        ActivityController<Friend> screen = Robolectric.buildActivity(Friend.class).setup();
        StubForum.idle();
        Friend f = screen.get();
        assertEquals("wichai", f.blockedFragment.items.getJSONObject(0).getString("name"));
        ListView friends = f.friendsFragment.getView().findViewById(R.id.lv_TopicList);
        assertEquals("malee", text(friends.getChildAt(1).findViewById(R.id.friend_name)));
        friends.showContextMenuForChild(friends.getChildAt(1));
        // Item 0 of the row's context menu is remove; it asks for confirmation naming the member.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog confirm = dialog();
        assertEquals("ลบ \"malee\"", shadowOf(confirm).getMessage().toString());
        ok(confirm);
        assertFalse(MainActivity.isFriendMember("1002"));
        assertEquals("3", f.friendsFragment.items.getJSONObject(0).getString("type"));

        f.viewPager.setCurrentItem(2);
        StubForum.idle();
        // Submitting "mal" searches members; tapping the hit opens that member's profile.
        Friend.searchView.setQuery("mal", true);
        StubForum.idle();
        ListView found = f.pagerAdapter.searchFragment.getView().findViewById(R.id.lv_TopicList);
        assertEquals("malee", text(found.getChildAt(0).findViewById(R.id.friend_name)));
        found.performItemClick(found.getChildAt(0), 0, 0);
        Intent profile = shadowOf(f).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("1002", profile.getStringExtra("profile_id"));

        screen.pause().stop().destroy();
        StubForum.idle();
        // Only the blocked member remains. Its fields are joined by ';' in the order id, name,
        // list type, so saveFriend("1", "1003", "wichai", ...) gives "1003;wichai;1;;;".
        assertTrue(MainActivity.fetchUrl("https://app.example/backup.php?uid=1001").contains("\"friend\":\"1003;wichai;1;;;\""));
    }

    @Test
    public void contactShowsTheMakersMessageAndWritesAnEmail() throws Exception {
        Contact c = open(Contact.class, new Intent());
        assertEquals(View.VISIBLE, c.findViewById(R.id.dev_message_container).getVisibility());
        // The developer message box is shown, with the stub server's text loaded into the web
        // view.
        assertTrue(shadowOf(c.webView).getLastLoadDataWithBaseURL().data.startsWith("เซิร์ฟเวอร์ทดสอบ: 8 สมาชิก"));

        c.onClick_send_email(null);
        Intent chooser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The email body gives the app version, the OS and API level of the running SDK and the
        // device model, and ends with the paid flag.
        assertTrue(body.contains("App version: 1.7.1.0\nOS: Android 15 (API 35)\nModel: "));
        assertTrue(body.endsWith("Paid: false"));
        c.onClick_privacy_policy(null);
        assertEquals("https://app.example/privacy_policy.html", shadowOf(c).getNextStartedActivity().getDataString());
    }
}
