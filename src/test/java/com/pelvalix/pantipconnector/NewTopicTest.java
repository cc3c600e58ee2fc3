/*
 * Robolectric tests drive the topic screens. new1 picks a topic type and starts new2, which loads,
 * checks and posts a new topic or edits an existing one. report shows a report form for a topic or
 * comment and sends it. StubForum stands in for the forum, and saved topics are read back with
 * MainActivity.fetchUrl to check what was posted. new2 keeps its fields and containers in static
 * members, so freshStart clears them and seeds room_table before each test.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewTopicTest {
    @Rule public StubForum forum = new StubForum();

    @Before
    public void freshStart() {
        // Static, as in one app process; each test starts a new process
        new2.topicInfo = null;
        // A later assertion depends on this flag being false before a topic is posted.
        MainActivity.newTopicPosted = false;
        // The rooms tab fills room_table on the first start; two of its rows
        MyApplication.database.execSQL("INSERT INTO room_table (room_id, room_type, room_order, is_fav) VALUES (?, '0', 0, 0)",
                new Object[]{"พันทิป:=:ทั่วไป:=:/forum/general"});
        MyApplication.database.execSQL("INSERT INTO room_table (room_id, room_type, room_order, is_fav) VALUES (?, '0', 1, 0)",
                new Object[]{"ห้องครัว:=:อาหาร:=:/forum/cooking"});
    }

    /** The first view under root that shows exactly text. */
    static View withText(View root, String text) {
        // Depth-first search in child order; returns null if no view has that exact text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Appends each child's text with a trailing comma, e.g. "a,b,"; every child must be a
     * TextView, and CheckBox is one.
     */
    static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) sb.append(((TextView) group.getChildAt(i)).getText()).append(',');
        return sb.toString();
    }

    static new2 newTopic(String type, String room) throws Exception {
        // type selects the topic kind and name the room; the tests use type 1 for a plain topic, 2
        // for a poll and 4 for a review.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), new2.class).putExtra("type", type).putExtra("name", room);
        new2 screen = Robolectric.buildActivity(new2.class, intent).setup().get();
        StubForum.idle();
        return screen;
    }

    static void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
    }

    /**
     * The stored topic page, fetched to check what a post actually saved.
     */
    static String topicPage(String id) {
        return MainActivity.fetchUrl("https://pantip.com/topic/" + id);
    }

    @Test
    public void new1AsksForLoginThenOpensNew2ForTheClub() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), new1.class).putExtra("club_url", "/club/7001");
        new1 screen = Robolectric.buildActivity(new1.class, intent).setup().get();
        StubForum.idle();
        // Logged out, tapping a topic type starts nothing and shows the login request.
        withText(screen.findViewById(android.R.id.content), "กระทู้สนทนา").performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.txt_please_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        forum.login("somchai", "somchai1234", "1001");
        screen = Robolectric.buildActivity(new1.class, intent).setup().get();
        StubForum.idle();
        // club_url "/club/7001" yields the title "Club 7001" and, for the poll type, the extras
        // type "2" and club_id "7001".
        assertEquals("Club 7001", screen.titleView.getText().toString());
        withText(screen.findViewById(android.R.id.content), "กระทู้โพล").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(new2.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("type"));
        assertEquals("7001", next.getStringExtra("club_id"));
    }

    @Test
    public void new2PostsATopicWithTagsAndOpensIt() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        new2 screen = newTopic("1", "ห้องครัว");
        // The room offers three tags; checking the one at index 1 moves it to the selected list.
        assertEquals("อาหารไทย,ขนมหวาน,สูตรอาหาร,", texts(new2.tagsContainer));
        ((CheckBox) new2.tagsContainer.getChildAt(1)).setChecked(true);
        assertEquals("ขนมหวาน,", texts(new2.selectedTagsContainer));
        // setQuery with false does not submit; the list keeps only tags that contain the query,
        // here two of the three.
        new2.tagSearchView.setQuery("อาหาร", false);
        StubForum.idle();
        assertEquals("อาหารไทย,สูตรอาหาร,", texts(new2.tagsContainer));

        new2.topicEdit.setText("สูตรขนม 1+1 ง่ายๆ");
        // The saved page shows & as &amp; while + and % come through unchanged, so the form body
        // must encode these characters.
        new2.messageEdit.setText("ใช้แป้ง 100% & น้ำตาล 1+1 ช้อน");
        withText(screen.findViewById(R.id.root_view), "บันทึก").performClick();
        StubForum.idle();
        Intent display = shadowOf(screen).getNextStartedActivity();
        assertEquals(Display.class.getName(), display.getComponent().getClassName());
        String page = topicPage(display.getStringExtra("topic_id"));
        assertTrue(page.contains("สูตรขนม 1+1 ง่ายๆ"));
        assertTrue(page, page.contains("ใช้แป้ง 100% &amp; น้ำตาล 1+1 ช้อน"));
        assertTrue(page.contains("ขนมหวาน"));
        assertTrue(MainActivity.newTopicPosted); // back from the new topic, the screen closes
    }

    @Test
    public void new2ChecksTitleMessageReviewAndTagsBeforeSaving() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        new2 screen = newTopic("4", "ห้องไอที");
        // Type 4 shows the product name field.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.product_name_container).getVisibility());
        View save = withText(screen.findViewById(R.id.root_view), "บันทึก");
        new2.topicEdit.setText("กล");
        save.performClick(); // no tag: asked first; OK goes on
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("คุณยังไม่ได้เลือกแท็ก"));
        ok(ask);
        // Checks run in order: the missing-tag question, then a title of at least 5 characters
        // ("กล" has 2), then details, then the CR/SR choice.
        assertEquals("กรุณาใส่หัวข้ออย่างน้อย 5 ตัวอักษร", ShadowToast.getTextOfLatestToast());
        new2.topicEdit.setText("[CR] กล้องตัวใหม่");
        // The menu item runs the same checks as the save button.
        shadowOf(screen).clickMenuItem(R.id.save_new_topic);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("กรุณาใส่รายละเอียด", ShadowToast.getTextOfLatestToast());
        new2.messageEdit.setText("ใช้ดี");
        ((EditText) screen.findViewById(R.id.tb_product_name)).setText("กล้อง [b]X[/b]");
        ((android.widget.RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        save.performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("กรุณาเลือก CR หรือ SR", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        new2.crCheckBox.setChecked(true);
        new2.tagSearchView.setQuery("า", false); // six suggestions or more: the sixth can't be chosen
        StubForum.idle();
        for (int i = 0; i < 6; i++) ((CheckBox) new2.tagsContainer.getChildAt(0)).setChecked(true);
        // However many times it is clicked, at most five tags are selected, and a toast reports
        // the limit.
        assertEquals(5, new2.selectedTagsContainer.getChildCount());
        assertEquals("เลือกได้ไม่เกิน 5 tag", ShadowToast.getTextOfLatestToast());
        save.performClick();
        StubForum.idle();
        String page = topicPage(shadowOf(screen).getNextStartedActivity().getStringExtra("topic_id"));
        // The product name's [b] tag is rendered, and the rating is shown as 4/5.
        assertTrue(page, page.contains("สินค้า: กล้อง <b>X</b> <span class=\"star-rating\">4/5</span>"));
    }

    @Test
    public void new2PostsAPollOfTwoQuestions() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        new2 screen = newTopic("2", "ห้องครัว");
        // In a question's layout, child 0 is the question, children 3 and 4 are the first choices,
        // add-choice appends child 5, and the other-choice entry is child 6.
        LinearLayout first = (LinearLayout) ((ViewGroup) screen.findViewById(R.id.poll_container1)).getChildAt(0);
        ((EditText) first.getChildAt(0)).setText("ชอบอะไร");
        ((EditText) first.getChildAt(3)).setText("ต้มยำ");
        ((EditText) first.getChildAt(4)).setText("ผัดไทย");
        withText(first, "เพิ่มตัวเลือก").performClick();
        ((EditText) first.getChildAt(5)).setText("ส้มตำ");
        withText(first, "เพิ่มตัวเลือกอื่นๆ").performClick();
        assertEquals(View.VISIBLE, first.getChildAt(6).getVisibility());
        View root = screen.findViewById(R.id.root_view);
        // Adding twice and removing once leaves the second question shown and the third hidden.
        withText(root, "เพิ่มคำถาม").performClick();
        withText(root, "เพิ่มคำถาม").performClick();
        withText(root, "ลบคำถาม").performClick();
        LinearLayout second = screen.findViewById(R.id.poll_container2);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.poll_container3).getVisibility());
        ((EditText) second.getChildAt(3)).setText("ทำ");
        ((EditText) second.getChildAt(4)).setText("ซื้อ");
        new2.topicEdit.setText("โพล: อาหารจานโปรด");
        new2.messageEdit.setText("มาโหวตกัน");
        ((CheckBox) new2.tagsContainer.getChildAt(0)).setChecked(true);
        withText(root, "บันทึก").performClick(); // the second question has no title yet: its preview fails
        StubForum.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(ShadowToast.showedToast("กรุณาตั้งคำถามโพลอย่างน้อย 1 ข้อ")); // the topic was not sent without its polls
        ((EditText) second.getChildAt(0)).setText("ทำเองไหม");
        withText(root, "บันทึก").performClick();
        StubForum.idle();
        String page = topicPage(shadowOf(screen).getNextStartedActivity().getStringExtra("topic_id"));
        // Both questions and their choices must appear on the saved page.
        assertTrue(page, page.contains("<h4>ชอบอะไร</h4>") && page.contains("ส้มตำ") && page.contains("<h4>ทำเองไหม</h4>") && page.contains("ซื้อ"));
    }

    @Test
    public void new2PanelPreviewEraseAndBack() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        new2 screen = newTopic("1", "พันทิป");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The toy button opens the image panel; back then returns false and only closes it.
        screen.findViewById(R.id.toy).performClick();
        assertEquals(View.VISIBLE, screen.imageContainer.getVisibility());
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // closes the panel first
        assertEquals(View.GONE, screen.imageContainer.getVisibility());

        View preview = withText(screen.findViewById(R.id.root_view), "Preview");
        preview.performClick();
        // Preview with an empty message only shows a toast.
        assertEquals("โปรดใส่ข้อความ", ShadowToast.getTextOfLatestToast());
        new2.messageEdit.setText("[b]ตัวหนา[/b]");
        preview.performClick();
        StubForum.idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        WebView rendered = (WebView) shadowOf(shown).getView();
        assertEquals("<b>ตัวหนา</b>", shadowOf(rendered).getLastLoadDataWithBaseURL().data);
        shown.dismiss();

        // Erase clears the message only after the confirm dialog's OK.
        screen.findViewById(R.id.erase).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", new2.messageEdit.getText().toString());

        screen = newTopic("1", "พันทิป");
        new2.topicEdit.setText("หัวข้อ");
        // With an unsaved title, back asks first; the screen finishes only after OK.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txt_you_have_unsave_message), shadowOf(ask).getMessage().toString());
        assertFalse(screen.isFinishing());
        ok(ask);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void new2EditsTheMembersTopic() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // A topic_id extra puts new2 in edit mode, loading the topic's title, body and tags.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), new2.class).putExtra("topic_id", "40100001");
        new2 screen = Robolectric.buildActivity(new2.class, intent).setup().get();
        StubForum.idle();
        assertEquals("ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", new2.topicEdit.getText().toString());
        assertTrue(new2.messageEdit.getText().toString().startsWith("แบ่งปันสูตรต้มยำกุ้งน้ำข้น"));
        assertEquals("อาหารไทย,สูตรอาหาร,", texts(new2.selectedTagsContainer));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_over).getVisibility()); // an old topic keeps its title
        // The title can't be edited, since TYPE_NULL gives no keyboard input.
        assertEquals(InputType.TYPE_NULL, new2.topicEdit.getInputType());
        assertTrue(screen.findViewById(R.id.tb_messages).isEnabled());

        new2.messageEdit.setText("สูตรใหม่ & ปรับปรุง");
        MyApplication.cookieManager.getCookieStore().removeAll(); // the session ran out meanwhile
        shadowOf(screen).clickMenuItem(R.id.save_new_topic);
        StubForum.idle();
        // The save is refused with a login toast and the screen stays open with the edited text.
        assertEquals("กรุณาเข้าสู่ระบบก่อนค่ะ", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        forum.login("somchai", "somchai1234", "1001");
        // After a new login the same save succeeds, closes the screen and stores the new body with
        // & escaped.
        shadowOf(screen).clickMenuItem(R.id.save_new_topic);
        StubForum.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(topicPage("40100001").contains("สูตรใหม่ &amp; ปรับปรุง"));
    }

    static report report(String param) throws Exception {
        // param is a query string naming the topic and, optionally, the comment and its number.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), report.class).putExtra("param", param);
        report screen = Robolectric.buildActivity(report.class, intent).setup().get();
        StubForum.idle();
        return screen;
    }

    @Test
    public void reportShowsTheFormAndSendsIt() throws Exception {
        report screen = report("topocid=40100001&cmt=5000003&cmtno=3");
        // The form page carries the topic id as a script variable and names the comment number it
        // reports.
        String page = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("var topocid = '40100001';"));
        assertTrue(page.contains("<form id=\"report_form\"") && page.contains("แจ้งลบความคิดเห็นที่ 3"));

        // The page's script reports back through the "Android" interface with the form as a query
        // string; a thanks dialog follows, and OK closes the screen.
        report.WebAppInterface android = (report.WebAppInterface) shadowOf(screen.webView).getJavascriptInterface("Android");
        android.result("topocid=40100001&cmt=5000003&cmtno=3&report_type_rule=2&other_detail=&report_email=somchai%40example.com");
        StubForum.idle();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(thanks).getMessage().toString().startsWith("ขอบคุณทุกเหตุผล"));
        ok(thanks);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportKeepsTheFormOnAnErrorAndCancelCloses() throws Exception {
        report screen = report("topocid=40100001");
        report.WebAppInterface android = (report.WebAppInterface) shadowOf(screen.webView).getJavascriptInterface("Android");
        // The "other" reason with an empty detail gets an error dialog, and the screen stays open
        // after OK.
        android.result("topocid=40100001&cmt=&cmtno=&report_type_rule=other&other_detail=&report_email=a%40b.com");
        StubForum.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith("มีข้อผิดพลาดเกิดขึ้น"));
        ok(error);
        assertFalse(screen.isFinishing());
        // "cancel" closes the screen at once, without an idle step.
        android.result("cancel");
        assertTrue(screen.isFinishing());
    }
}
