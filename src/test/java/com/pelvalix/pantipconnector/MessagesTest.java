/*
 * Robolectric tests cover the mailbox, a single conversation and a new message, with the StubForum
 * rule standing in for the forum. Calls to forum.login switch the current member between steps.
 * Static helpers do the common work: open a screen from an intent and idle, fetch the latest
 * dialog, read the HTML a conversation's WebView last loaded, and press back. The tests then
 * assert on list rows, started intents, dialogs and toasts. Letters that one member posts through
 * MainActivity.postData are read by another member after a new login, so the order of the login
 * and open calls matters.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

/** Private messages: the mailbox (Message), a conversation (MessageDisplay) and a new message (NewMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule public StubForum forum = new StubForum();

    static final String RECIPE = "5f0000000000000000000001"; // malee -> somchai, two letters

    /**
     * setClass binds the intent to c on the application, so callers pass a bare Intent carrying
     * only extras. idle runs before returning so the screen's first load is done.
     */
    static <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        StubForum.idle();
        return a;
    }

    /**
     * Idling first lets a dialog raised by pending work become the latest one.
     */
    static AlertDialog dialog() throws Exception {
        StubForum.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses row 1 of a mailbox list and picks the delete item of its context menu. */
    static AlertDialog deleteFirstRow(ListView list) throws Exception {
        // Child 0 is not a message row: the inbox test reads the first message at child 1 and the
        // second at child 2.
        list.showContextMenuForChild(list.getChildAt(1));
        // Item 0 of the context menu is delete; it opens the confirm dialog that is returned.
        shadowOf(dialog()).clickOnItem(0);
        return dialog();
    }

    static String page(MessageDisplay d) {
        // The data string of the last loadDataWithBaseURL call, i.e. the whole rendered
        // conversation.
        return shadowOf(d.webView).getLastLoadDataWithBaseURL().data;
    }

    static MessageDisplay conversation(String oid) throws Exception {
        // message_name is always the same subject, whatever oid is passed.
        return open(MessageDisplay.class, new Intent().putExtra("message_id", oid).putExtra("message_name", "สอบถามสูตรต้มยำ"));
    }

    static Menu menu(Activity a) {
        // The send action lives on the support Toolbar's menu, so tests trigger it with
        // performIdentifierAction instead of clicking a view.
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.tool_bar)).getMenu();
    }

    /** The back key pressed and let go. */
    static void back(Activity a) {
        // Both events are sent because the default back handling acts on the up event; a down
        // event alone would not finish the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mailboxListsOpensAndDeletesConversations() throws Exception {
        // Logged out, the mailbox shows a login request, and its positive button closes the
        // screen.
        Message out = open(Message.class, new Intent());
        AlertDialog please = dialog();
        assertEquals("กรุณาเข้าสู่ระบบก่อน", shadowOf(please).getMessage().toString());
        please.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
        assertTrue(out.isFinishing());

        forum.login("somchai", "somchai1234", "1001");
        // With no active network, the mailbox opened here is closed with back. The saved
        // NetworkInfo is put back afterwards so the next open can load.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Message offline = open(Message.class, new Intent());
        back(offline);
        assertTrue(offline.isFinishing());
        shadowOf(network).setActiveNetworkInfo(online);

        Message m = open(Message.class, new Intent());
        ListView inbox = m.inboxFragment.listView;
        // The member 1001 has two inbox letters to start with; the outbox holds at least one.
        assertEquals(2, m.inboxFragment.messages.length());
        assertEquals("ชวนไปวิ่ง", ((TextView) inbox.getChildAt(1).findViewById(R.id.message_name)).getText().toString());
        // Participants are shown as user names joined with a comma and a space.
        assertEquals("nok, somchai", ((TextView) inbox.getChildAt(1).findViewById(R.id.participate)).getText().toString());
        assertEquals("ไม่มี", m.outboxFragment.messages.getJSONObject(0).getString("subject"));

        // Child 2 at position 2 is the second letter, the RECIPE conversation, whose id and
        // subject go to MessageDisplay as extras.
        inbox.performItemClick(inbox.getChildAt(2), 2, 2);
        Intent shown = shadowOf(m).getNextStartedActivity();
        assertEquals(MessageDisplay.class.getName(), shown.getComponent().getClassName());
        assertEquals(RECIPE, shown.getStringExtra("message_id"));
        assertEquals("สอบถามสูตรต้มยำ", shown.getStringExtra("message_name"));

        // The confirm dialog quotes the subject of the row being deleted; after OK a toast appears
        // and one letter is left.
        AlertDialog confirm = deleteFirstRow(inbox);
        assertEquals("ชวนไปวิ่ง", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
        assertEquals("ลบสำเร็จ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, m.inboxFragment.messages.length());

        // On page 1, back goes to page 0 and onKeyDown returns true, so the key is used and the
        // screen stays open.
        m.viewPager.setCurrentItem(1);
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, m.viewPager.getCurrentItem());
    }

    @Test
    public void inboxPagesOnAndRefreshesFromPageOne() throws Exception {
        forum.login("malee", "malee1234", "1002");
        // Member 1002 sends ten letters to member 1001; the form fields are URL-encoded, with %5B
        // and %5D as brackets.
        for (int i = 1; i <= 10; i++)
            MainActivity.postData("https://pantip.com/message/private_message/create_message",
                    "msg%5Bsubject_raw%5D=m" + i + "&msg%5Bdetail_raw%5D=x&reciever%5Bmid%5D%5B%5D=1001");
        forum.login("somchai", "somchai1234", "1001");
        Message m = open(Message.class, new Intent());
        // 12 = 10 new letters + 2 seeded ones, and the oldest seeded letter is last at index 11,
        // so loading went past the first page.
        assertEquals(12, m.inboxFragment.messages.length());
        assertEquals("สอบถามสูตรต้มยำ", m.inboxFragment.messages.getJSONObject(11).getString("subject"));

        // onRefresh is called directly; after it the count is still 12 with the same last letter,
        // so the refresh does not append the rows again.
        new MessageRefreshListener(m.inboxFragment).onRefresh();
        StubForum.idle();
        assertEquals(12, m.inboxFragment.messages.length());
        assertEquals("สอบถามสูตรต้มยำ", m.inboxFragment.messages.getJSONObject(11).getString("subject"));
    }

    @Test
    public void conversationShowsItsLettersAndTakesAReply() throws Exception {
        MessageDisplay loggedOut = conversation(RECIPE);
        // Without a login the conversation offers one; once that offer is declined, back closes
        // the screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // the login offer, declined
        back(loggedOut);
        assertTrue(loggedOut.isFinishing());

        forum.login("somchai", "somchai1234", "1001");
        MessageDisplay d = conversation(RECIPE);
        // The page must name the participants with profile links, mark the other member's avatar
        // and name, and show the time and the letter body.
        String html = page(d);
        assertTrue(html.contains("มีใครบ้างในนี้: <a href=\"/profile/1002\" target=\"_blank\">malee</a>, <a href=\"/profile/1001\""));
        assertTrue(html.contains("<a class=\"author other\" href=\"/profile/1002?username=malee&avatar="));
        assertTrue(html.contains("<img class=\"image_avatar_other\" src=\"http://pantip.com/images/avatar/1002_s.png\">"));
        assertTrue(html.contains("<span class=\"author_text\">somchai</span> <br/><span class=\"posted_time\">18 มกราคม 2567 เวลา 12:02 น.</span>"));
        assertTrue(html.contains("<div class=\"message_body\">สวัสดีค่ะ ขอถามเรื่องสูตรต้มยำหน่อย</div>"));
        // Opening and closing each asset fails if the page refers to a file the app does not ship.
        for (String asset : new String[]{"css2.css", "common1.css"}) {
            assertTrue(html.contains("file:///android_asset/" + asset));
            d.getAssets().open(asset).close();
        }

        // onClick_chat opens the composer. The text mixes [b] and [img] tags, which the page must
        // render as HTML after sending.
        d.onClick_chat(null);
        d.messageInput.setText("ขอบคุณครับ [b]มาก[/b] [img]https://f.ptcdn.info/pic/x.jpg[/img]");
        d.onClick_post(null);
        StubForum.idle();
        html = page(d);
        // Images are lazy-loaded: src points to the bundled loader.gif and data-src keeps the real
        // address.
        assertTrue(html.contains("ขอบคุณครับ <b>มาก</b> <img class=\"img-in-post\" src=\"file:///android_asset/loader.gif\" data-src=\"https://f.ptcdn.info/pic/x.jpg\""));
        d.getAssets().open("loader.gif").close();
        // A sent reply empties the input and hides the composer.
        assertEquals("", d.messageInput.getText().toString());
        assertEquals(View.GONE, d.canvasPost.getVisibility());
    }

    @Test
    public void conversationLinksOpenTheirScreens() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        MessageDisplay d = conversation(RECIPE);
        WebViewClient client = shadowOf(d.webView).getWebViewClient();
        // a tap on the sender's name follows its link from the page's base address
        String href = page(d).replaceAll("(?s).*<a class=\"author other\" href=\"([^\"]+)\".*", "$1");
        // Spaces in the href are encoded as %20 because URI.create rejects them; the href is then
        // resolved against the page's baseUrl, as a tap would be.
        client.shouldOverrideUrlLoading(d.webView, URI.create(shadowOf(d.webView).getLastLoadDataWithBaseURL().baseUrl).resolve(href.replace(" ", "%20")).toString());
        Intent profile = shadowOf(d).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("1002", profile.getStringExtra("profile_id"));
        assertEquals("malee", profile.getStringExtra("username"));

        // Each link is paired with the simple name of the screen it should start; null means an
        // outside link that is handed off as ACTION_VIEW.
        String[][] links = {{"https://f.ptcdn.info/pic/x.jpg", "ImageGalleryActivity"}, {"https://pantip.com/topic/40100001", "Display"},
                {"https://pantip.com/forum/cooking", "TopicList"}, {"https://example.com/a", null}};
        for (String[] link : links) {
            client.shouldOverrideUrlLoading(d.webView, link[0]);
            Intent next = shadowOf(d).getNextStartedActivity();
            if (link[1] == null) assertEquals(Intent.ACTION_VIEW, next.getAction());
            else assertTrue(next.getComponent().getClassName().endsWith("." + link[1]));
        }
    }

    @Test
    public void newMessageReachesTheMembersInbox() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // The recipient comes in as mid and name extras, and the name is shown in the to field.
        NewMessage n = open(NewMessage.class, new Intent().putExtra("mid", "1003").putExtra("name", "wichai"));
        assertEquals("wichai", ((TextView) n.findViewById(R.id.to)).getText().toString());
        n.messageField.setText("สวัสดีครับ");
        // With the subject still empty, send is refused with a dialog and the screen stays open.
        menu(n).performIdentifierAction(R.id.send_message, 0);
        assertEquals("โปรดใส่ข้อความ", shadowOf(dialog()).getMessage().toString());
        n.subjectField.setText("ทักทาย");
        menu(n).performIdentifierAction(R.id.send_message, 0);
        StubForum.idle();
        assertTrue(n.isFinishing());

        // After logging in as the recipient, the new letter is first in the inbox and marked
        // unread.
        forum.login("wichai", "wichai1234", "1003");
        Message m = open(Message.class, new Intent());
        assertEquals("ทักทาย", m.inboxFragment.messages.getJSONObject(0).getString("subject"));
        assertEquals("unread", m.inboxFragment.messages.getJSONObject(0).getString("unread"));
    }

    @Test
    public void refusedLettersShowTheForumsReason() throws Exception {
        forum.login("ton", "ton1234", "1006");
        // Member 1006 turns on the setting that only takes letters from verified members, so the
        // following sends from 1003 are refused.
        MainActivity.postData("https://pantip.com/settings/profile/ajax_pm_trust_user_setting", "pm_only_trust=true");
        forum.login("wichai", "wichai1234", "1003");
        NewMessage n = open(NewMessage.class, new Intent().putExtra("mid", "1006").putExtra("name", "ton"));
        n.subjectField.setText("หูฟัง");
        n.messageField.setText("ลดได้ไหม");
        menu(n).performIdentifierAction(R.id.send_message, 0);
        StubForum.idle();
        // A refused letter keeps NewMessage open and shows the forum's reason in a dialog.
        assertFalse(n.isFinishing());
        assertEquals("สมาชิก ton รับข้อความจากสมาชิกที่ยืนยันตัวตนแล้วเท่านั้น", shadowOf(dialog()).getMessage().toString());

        // A reply in an existing conversation is refused with the same reason, and the typed text
        // stays in the input.
        MessageDisplay d = conversation("5f0000000000000000000002");
        d.onClick_chat(null);
        d.messageInput.setText("ลดได้ไหม");
        d.onClick_post(null);
        assertEquals("สมาชิก ton รับข้อความจากสมาชิกที่ยืนยันตัวตนแล้วเท่านั้น", shadowOf(dialog()).getMessage().toString());
        assertEquals("ลดได้ไหม", d.messageInput.getText().toString());
    }

    @Test
    public void composerExpandsShowsThePanelPreviewsAndClears() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        MessageDisplay d = conversation(RECIPE);
        d.onClick_chat(null);
        d.onClick_expand(null);
        // Expanding sets the composer to the expanded height; opening the image panel shrinks it
        // back to the collapsed height.
        assertEquals(MyApplication.messageBarExpandedHeight, d.canvasPost.getLayoutParams().height);
        d.onClick_image_container(null);
        assertEquals(View.VISIBLE, d.imageContainer.getVisibility());
        assertEquals(MyApplication.messageBarCollapsedHeight, d.canvasPost.getLayoutParams().height);
        // Back returns false and only closes the image panel.
        assertFalse(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, d.imageContainer.getVisibility());
        d.messageInput.setText("[b]ตัวหนา[/b]");
        d.preview_message_click(null);
        // The preview dialog's view is a WebView holding the converted HTML.
        WebView preview = (WebView) shadowOf(dialog()).getView();
        assertEquals("<b>ตัวหนา</b>", shadowOf(preview).getLastLoadDataWithBaseURL().data);

        NewMessage n = open(NewMessage.class, new Intent().putExtra("mid", "1003").putExtra("name", "wichai"));
        n.messageField.setText("ร่าง");
        // Erase asks first, and the field is cleared only after the positive button.
        n.findViewById(R.id.erase).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
        assertEquals("", n.messageField.getText().toString());
    }
}
