/*
 * Drives the Display topic screen end to end against StubForum, a local forum stub that is logged
 * in before every test. Assertions look at the HTML the screen hands its WebView, the scripts it
 * loads afterwards, the intents it starts, its dialogs and toasts, and the database. The static
 * helpers act like a user: open builds the activity, tap feeds a link to the screen's
 * WebViewClient as if it were clicked, post fills and sends the reply box, and confirm presses a
 * dialog's positive button. Each helper ends with StubForum.idle() so background requests and
 * posted UI work finish before the next assertion, and new steps should do the same.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SwitchCompat;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.pelvalix.pantipconnector.library.activities.FullScreenImageGalleryActivity;
import com.pelvalix.pantipconnector.library.activities.ImageGalleryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The topic screen against the stub forum: topics 40100001 (tom yum, three top comments) and 40100016 (130 comments). */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * The two topic ids the stub serves, used throughout the tests.
     */
    static final String TOMYUM = "40100001", LONG = "40100016";

    /**
     * As a JUnit rule, StubForum wraps each test method. Tests that call forum.server.stop() use
     * this to get a forum that no longer answers.
     */
    @Rule public StubForum forum = new StubForum();

    @Before
    public void loginAsSomchai() throws Exception {
        // The member id 1001 passed here is what author spans and login checks in later assertions
        // expect.
        forum.login("somchai", "somchai1234", "1001");
    }

    static Display open(Intent intent) throws Exception {
        // setup() runs create, start, resume and visible. idle() then lets the page load started
        // on create finish, so callers get a screen whose first page is already rendered.
        Display d = Robolectric.buildActivity(Display.class, intent).setup().get();
        StubForum.idle();
        return d;
    }

    static Display open(String topicId) throws Exception {
        // The topic_id extra is one launch form; the url extra and a VIEW intent carrying a topic
        // link are exercised by startsFromAUrlOrADeepLinkAtTheCommentAsked.
        return open(new Intent(RuntimeEnvironment.getApplication(), Display.class).putExtra("topic_id", topicId));
    }

    static String page(Display d) {
        // Whole pages are rendered through loadDataWithBaseURL, and this reads the last one.
        // In-page updates go through loadUrl instead and are read by lastScript.
        return shadowOf(d.webView).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link of the page. */
    static void tap(Display d, String url) throws Exception {
        // The client is called directly instead of clicking in the page. The assertion requires
        // the screen to claim every link it is given, so a false return means the link fell
        // through to the WebView.
        assertTrue(d.webViewClient.shouldOverrideUrlLoading(d.webView, url));
        StubForum.idle();
    }

    static String link(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        // Passing the regex as the failure message shows which link the page lacked.
        assertTrue(regex, m.find());
        // Returns the whole match, so the regex must cover the full link without its surrounding
        // quote.
        return m.group();
    }

    static void post(Display d, String text) throws Exception {
        d.commentEditText.setText(text);
        // Clicking the send view goes through the same listener as a user's tap, then idles so the
        // post and the re-render complete.
        d.findViewById(R.id.appbar2_post_text).performClick();
        StubForum.idle();
    }

    static void confirm() throws Exception {
        // Uses whatever dialog was shown last, so it must be called right after the step that
        // opened the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
    }

    static String lastScript(Display d) {
        // javascript: URLs passed to loadUrl land here, for example inject_src after a vote or
        // inject after loading more replies.
        return shadowOf(d.webView).getLastLoadedUrl();
    }

    /** The options dialog, from the bar's button. */
    static void openOptions(Display d) throws Exception {
        // The bar's button is found by its visible label, so changing that text breaks every
        // options helper.
        findByText(d.getWindow().getDecorView(), "ตัวเลือก").performClick();
        StubForum.idle();
    }

    /** Picks a row of one of the options dialog's lists. */
    static void choose(Display d, int spinner, int position) throws Exception {
        // Reopens the dialog each time so that d.dialog refers to the current instance before its
        // spinner is set.
        openOptions(d);
        ((Spinner) d.dialog.findViewById(spinner)).setSelection(position);
        StubForum.idle();
    }

    /** A button of the options dialog. */
    static void option(Display d, String text) throws Exception {
        openOptions(d);
        findByText(d.dialog.getWindow().getDecorView(), text).performClick();
        StubForum.idle();
    }

    /** The first view under v that shows text. */
    static View findByText(View v, String text) {
        // Searches depth-first, testing a view before its children, so the first match in layout
        // order wins. It returns null when nothing matches, and the caller's performClick then
        // throws.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // Putting the instanceof test in the loop condition makes a leaf view end the loop at once
        // without a bad cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findByText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void readsATopicWithItsTopCommentsAndPageLinks() throws Exception {
        // LONG has 130 comments, so at the default 25 per page there are six pages: page 1 holds
        // comment1 to comment25 and the last page link is page6.
        Display d = open(LONG);
        String html = page(d);
        assertTrue(html.contains("กระทู้คุยเล่น มาเล่าเรื่องวันนี้กันค่ะ"));
        assertEquals("คุยกันยาวๆ: เล่าเรื่องวันนี้ของคุณ", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertTrue(html.contains("สุดยอดความคิดเห็น"));
        assertTrue(html.contains("id=\"comment25\"") && !html.contains("id=\"comment26\""));
        assertTrue(html.contains("<u>หน้า 1</u>") && html.contains("href=\"https://pantip.com/page6\""));
        // the page's own assets are there
        for (String asset : new String[]{"css.css", "common.css", "java/pantipconnector.js", "topic_icon/chat.png", "plus-gray.png"}) {
            assertTrue(asset, html.contains("file:///android_asset/" + asset));
            // Opening each asset shows that the file the page references really exists in the
            // app's assets, not just in the markup.
            d.getAssets().open(asset).close();
        }
    }

    @Test
    public void startsFromAUrlOrADeepLinkAtTheCommentAsked() throws Exception {
        // The topic id is taken from the url extra, and scroll names the anchor the page scrolls
        // to once rendered.
        Display d = open(new Intent(RuntimeEnvironment.getApplication(), Display.class)
                .putExtra("url", "http://pantip.com/topic/" + LONG).putExtra("scroll", "comment110"));
        assertEquals(LONG, d.topicId);
        // At 25 per page, comment110 lies on page 5 (comments 101 to 125), so the screen must load
        // that page instead of the first.
        assertTrue(page(d).contains("id=\"comment110\"") && page(d).contains("scroll_animate_to(comment110);"));

        // A deep link on the mobile host carries the comment as its last path segment.
        d = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.pantip.com/topic/" + TOMYUM + "/comment3")));
        assertEquals(TOMYUM, d.topicId);
        assertTrue(page(d).contains("scroll_animate_to(comment3);"));
    }

    @Test
    public void changesPageAndJumpsToAReferencedComment() throws Exception {
        Display d = open(LONG);
        // Page links of the form pantip.com/pageN are handled inside the screen and re-render it
        // rather than starting an activity.
        tap(d, "https://pantip.com/page2");
        String html = page(d);
        assertTrue(html.contains("id=\"comment26\"") && !html.contains("id=\"comment25\"") && html.contains("<u>หน้า 2</u>"));
        // The top comments block appears only on page 1.
        assertFalse(html.contains("สุดยอดความคิดเห็น"));
        // goto?commentN works out which page holds the comment: for 110 at 25 per page, (110 - 1)
        // / 25 + 1 = 5.
        tap(d, "http://pantip.com/goto?comment110");
        html = page(d);
        assertEquals(5, (int) d.currentPage);
        assertTrue(html.contains("id=\"comment110\"") && html.contains("<u>หน้า 5</u>") && html.contains("scroll_animate_to(comment110);"));
    }

    @Test
    public void repliesToTheTopicThenToAComment() throws Exception {
        // auto_follow_topic2 sets the follow type applied on replying; the fetch of the topic page
        // below shows that the stub recorded value 3.
        MyApplication.settingsEditor.putInt("auto_follow_topic2", 3).commit();
        Display d = open(LONG);
        tap(d, "http://pantip.com/reply?");
        assertEquals(View.VISIBLE, d.findViewById(R.id.canvas_post).getVisibility());
        // The comment-number reference in the text is rendered as a goto link to comment110.
        post(d, "เห็นด้วยกับ คห. 110");
        String html = page(d);
        // The new comment becomes number 131, after the 130 already there.
        assertEquals("comment131", d.commentAnchor);
        assertTrue(html.contains("id=\"comment131\"") && html.contains("<a href=\"/goto?comment110\">คห. 110</a>"));
        assertTrue(MainActivity.fetchUrl("https://pantip.com/topic/" + LONG).contains("value=\"3\" checked='checked'"));

        // The reply link is taken from the page so that its ref_reply parameters match what the
        // stub issued for comment131.
        tap(d, "http://pantip.com" + link(html, "/reply\\?ref_reply=[^\"]*ref_comment=comment131&[^\"]*"));
        assertEquals("ตอบ comment131", d.editLabel.getText().toString());
        post(d, "ขอบคุณครับ");
        html = page(d);
        // A sub-reply's anchor uses a hyphen while its element id uses an underscore: comment131-1
        // against comment131_1.
        assertEquals("comment131-1", d.commentAnchor);
        assertTrue(html.contains("id=\"comment131_1\"") && html.contains("ขอบคุณครับ"));
    }

    @Test
    public void aReplyNeedsLoginAndTextAndItsDraftIsOfferedBack() throws Exception {
        Display d = open(TOMYUM);
        tap(d, "http://pantip.com/reply?");
        // The expand label's parent is the clickable view; clicking it grows the bar to the
        // app-wide expanded height.
        View bar = d.findViewById(R.id.appbar2);
        ((View) findByText(bar, d.getString(R.string.txt_expand)).getParent()).performClick();
        assertEquals(MyApplication.appBarExpandedHeight, bar.getLayoutParams().height);
        d.commentEditText.setText("ตัวหนา");
        d.commentEditText.setSelection(0, 3);   // the text tools show while a range is selected
        findByText(d.findViewById(R.id.text_tools), "B").performClick();
        assertEquals("[b]ตัว[/b]หนา", d.commentEditText.getText().toString());
        // The preview converts the BBCode to HTML and shows it in a WebView inside a dialog.
        findByText(bar, "ดูตัวอย่าง").performClick();
        StubForum.idle();
        WebView preview = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("<b>ตัว</b>หนา", shadowOf(preview).getLastLoadDataWithBaseURL().data);
        // The first back key only closes the reply panel; the second leaves the screen.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, d.findViewById(R.id.canvas_post).getVisibility());
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // leaves, keeping the draft

        d = open(TOMYUM);
        tap(d, "http://pantip.com/reply?");
        // Reopening the same topic offers back the saved draft. Declining leaves the box empty, so
        // sending then shows the empty-message toast.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[b]ตัว[/b]หนา", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        post(d, "");
        assertEquals(d.getString(R.string.txt_message_empty), ShadowToast.getTextOfLatestToast());

        // With is_login cleared and the bottom bar hidden, a reply link shows the login prompt
        // instead of opening the reply panel.
        MyApplication.settingsEditor.putBoolean("is_login", false).commit();
        d.setBottomBarVisibility(View.GONE);
        tap(d, "http://pantip.com/reply?");
        assertEquals(View.GONE, d.findViewById(R.id.canvas_post).getVisibility());
        assertEquals(d.getString(R.string.txt_please_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void votesForACommentAndTheTopic() throws Exception {
        Display d = open(LONG);
        // The vote link for comment2 carries its ids. After confirming, a script swaps its icon
        // from gray to orange instead of reloading the page.
        tap(d, "http://pantip.com" + link(page(d), "/vote\\?ref_comment=comment2&[^\"]*"));
        confirm();
        assertEquals("โหวตเรียบร้อยแล้ว", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("javascript:inject_src('voteimg5000035', 'gray', 'orange');", lastScript(d));
        // Reloading page 1 shows the stub kept the vote: the plus icon is orange and the count is
        // 1.
        tap(d, "https://pantip.com/page1");
        String comment2 = page(d).split("id=\"comment2\"")[1];
        assertTrue(comment2.contains("plus-orange.png") && comment2.contains("<font color=\"#FF6600\">1</font>"));

        // A bare vote? link votes for the topic itself, whose image id is built from the topic id.
        tap(d, "http://pantip.com/vote?");
        confirm();
        assertEquals("javascript:inject_src('voteimg" + LONG + "', 'gray', 'orange');", lastScript(d));

        // a comment that comes without its vote record still renders, and so do the others
        JSONArray comments = new JSONObject(MainActivity.fetchUrl("https://pantip.com/forum/topic/render_comments?tid=" + LONG)).getJSONArray("comments");
        // The raw comments JSON is fetched from the stub, one comment's vote record is removed,
        // and the result is passed straight to renderComments.
        comments.getJSONObject(0).remove("good_bad_vote");
        String html = d.renderComments(comments, "", false);
        assertTrue(html.contains("id=\"comment1\"") && html.contains("id=\"comment2\""));
    }

    @Test
    public void expressesAnEmotionOnAComment() throws Exception {
        Display d = open(TOMYUM);
        // An emo link opens the emotion dialog. Choosing one posts it, and a script inserts the
        // member's name and the emotion into that comment.
        tap(d, "http://pantip.com" + link(page(d), "/emo\\?ref_comment=comment4&[^\"]*"));
        AlertDialog emotions = d.emotionDialog;
        assertTrue(emotions.isShowing());
        findByText(emotions.getWindow().getDecorView(), "ขำกลิ้ง").performClick();
        StubForum.idle();
        assertTrue(lastScript(d).startsWith("javascript:inject_emo('emo5000004','<span class=\"author\" id=\"1001\">somchai</span>&nbsp;ขำกลิ้ง"));
        assertEquals("แสดงความรู้สึกแล้ว", ShadowToast.getTextOfLatestToast());

        // With the cookies cleared, the stub answers notlogin; the screen shows that text and
        // clears is_login.
        MyApplication.cookieManager.getCookieStore().removeAll();   // the forum's login is gone
        // emo_love is called directly with a null view, as the dialog's item would call it.
        d.emo_love(null);
        StubForum.idle();
        assertEquals("notlogin", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.settings.getBoolean("is_login", true));
    }

    @Test
    public void optionsSetTheFavouriteAndTheFollow() throws Exception {
        // The stub's data makes this topic a favourite, followed with type 1, which shows as
        // spinner position 1.
        Display d = open(TOMYUM);   // a favourite of somchai's, followed with type 1
        openOptions(d);
        SwitchCompat favourite = (SwitchCompat) d.dialog.findViewById(R.id.switch_fav);
        assertTrue(favourite.isChecked());
        assertEquals(1, ((Spinner) d.dialog.findViewById(R.id.spinner_follow)).getSelectedItemPosition());
        favourite.performClick();
        StubForum.idle();
        assertEquals(d.getString(R.string.txt_removed_from_favourite), ShadowToast.getTextOfLatestToast());
        // After the favourite is removed and follow position 2 is chosen, the topic page shows the
        // add-to-favourites text and follow value 4.
        choose(d, R.id.spinner_follow, 2);
        String topic = MainActivity.fetchUrl("https://pantip.com/topic/" + TOMYUM);
        assertTrue(topic.contains("เพิ่มในกระทู้โปรด") && topic.contains("value=\"4\" checked='checked'"));

        // With the stub stopped, the toggle's request fails; the screen must re-enable its root
        // and the switch rather than stay locked.
        forum.server.stop();   // a toggle that gets no answer leaves the screen usable
        favourite.performClick();
        StubForum.idle();
        assertTrue(d.findViewById(R.id.display_root).isEnabled() && favourite.isClickable());
    }

    @Test
    public void optionsSetCommentsPerPageThenFilterAndSortThem() throws Exception {
        Display d = open(LONG);   // malee's topic
        // Position 1 is 50 comments per page, saved as topic_per_page; 130 comments then make
        // three pages, with comment50 last on the first.
        choose(d, R.id.spinner_comment_per_page, 1);
        assertEquals(50, MyApplication.settings.getInt("topic_per_page", 25));
        String html = page(d);
        assertTrue(html.contains("id=\"comment50\"") && !html.contains("id=\"comment51\"") && html.contains("หน้า 3"));

        // Filter position 1 keeps only the topic starter's comments; on LONG that drops comment1
        // and keeps comment2.
        choose(d, R.id.spinner_filter, 1);
        html = page(d);
        assertTrue(html.contains(d.getString(R.string.txt_show_only_starter_comment)));
        assertTrue(html.contains("id=\"comment2\"") && !html.contains("id=\"comment1\""));

        choose(d, R.id.spinner_filter, 0);
        // Sorting by votes gathers comments from every page. The order 6, 21, 1 is checked after
        // the first_reply marker so the top comments block does not interfere.
        choose(d, R.id.spinner_sort, 1);   // by votes, over every page
        html = page(d).split("<div id=\"first_reply\">")[1];
        assertTrue(html.indexOf("id=\"comment6\"") < html.indexOf("id=\"comment21\"") && html.indexOf("id=\"comment21\"") < html.indexOf("id=\"comment1\""));
    }

    @Test
    public void bookmarksACommentJumpsToItAndKeepsItOnTheForum() throws Exception {
        Display d = open(LONG);
        // bookmark?commentN stores the topic's bookmark, which getBookmarkLocation reads back.
        tap(d, "https://pantip.com/bookmark?comment110");   // what the marker's bookmark() opens
        assertEquals("comment110", Display.getBookmarkLocation(LONG));
        // The bar's bookmark button jumps to the stored comment, loading page 5 for comment110.
        findByText(d.getWindow().getDecorView(), "บุ๊คมาร์ค").performClick();
        StubForum.idle();
        assertEquals(5, (int) d.currentPage);
        assertTrue(page(d).contains("id=\"comment110\""));

        // Deleting the local rows leaves only the copy the forum reports as check_pinit. Opening
        // the topic restores it and writes it into the page as topic_bookmark.
        MyApplication.database.execSQL("DELETE FROM bookmark_table");
        d = open(LONG);   // check_pinit brings it back
        assertEquals("comment110", Display.getBookmarkLocation(LONG));
        assertTrue(page(d).contains("var topic_bookmark = \"comment110\""));
        // Removal clears the local value to an empty string and also clears check_pinit on the
        // forum.
        tap(d, "https://pantip.com/bookmark_remove?comment110");
        assertEquals("", Display.getBookmarkLocation(LONG));
        assertTrue(MainActivity.fetchUrl("https://pantip.com/forum/topic/render_comments?tid=" + LONG).contains("\"check_pinit\":\"\""));
    }

    @Test
    public void loadsMoreAndEarlierSubComments() throws Exception {
        Display d = open(LONG);   // comment 4 has seven replies, five shown
        // The more-button link asks render_replys for the replies after the fifth of seven (ac=n).
        // The answer is injected at more-btn and holds comment4_7 but not the already shown
        // comment4_5.
        tap(d, "https://pantip.com/forum/topic/render_replys?" + link(page(d), "last=5&cid=\\d+&c=7&ac=n[^\"]*"));
        String script = lastScript(d);
        assertTrue(script.startsWith("javascript:inject('more-btn-") && script.contains("id=\"comment4_7\"") && !script.contains("id=\"comment4_5\""));

        // Opening at comment4-7 shows the tail of the replies, so a previous-button link appears.
        // With ac=p and first=3 it loads the earlier replies: comment4_2 but not comment4_3.
        d = open(new Intent(RuntimeEnvironment.getApplication(), Display.class).putExtra("topic_id", LONG).putExtra("scroll", "comment4-7"));
        tap(d, "https://pantip.com/forum/topic/render_replys?" + link(page(d), "first=3&cid=\\d+&c=7&ac=p[^\"]*"));
        script = lastScript(d);
        assertTrue(script.startsWith("javascript:inject('prev-btn-") && script.contains("id=\"comment4_2\"") && !script.contains("id=\"comment4_3\""));
    }

    @Test
    public void editsAnOwnReplyAndOpensTheTopicEditor() throws Exception {
        Display d = open(TOMYUM);
        // The edit link for reply 2-1 loads the member's own text into the box. Posting replaces
        // it, and the page then carries the edited-at label.
        tap(d, link(page(d), "https://pantip.com/edit\\?cid=\\d+&scroll=2-1&[^\"]*"));
        assertEquals("ได้ครับ มันเยอะกว่าด้วย", d.commentEditText.getText().toString());
        post(d, "ได้ครับ [b]แน่นอน[/b]");
        assertTrue(page(d).contains("ได้ครับ <b>แน่นอน</b>") && page(d).contains("แก้ไขข้อความเมื่อ"));

        // edit_topic starts new2 with the topic id instead of editing in place.
        tap(d, "https://pantip.com/edit_topic");
        Intent editor = shadowOf(d).getNextStartedActivity();
        assertEquals(new2.class.getName(), editor.getComponent().getClassName());
        assertEquals(TOMYUM, editor.getStringExtra("topic_id"));

        String edit = link(page(d), "https://pantip.com/edit\\?cid=\\d+&scroll=2-1&[^\"]*");
        // With the stub stopped, loading the reply fails, and the text box must be enabled again.
        forum.server.stop();   // the reply to edit can't be loaded: the text box takes input again
        tap(d, edit);
        assertTrue(d.commentEditText.isEnabled());
    }

    @Test
    public void savesTheTopicOfflineThenShowsItsImagesFromTheCacheAndOffline() throws Exception {
        Display d = open(TOMYUM);
        // Saving offline also downloads the topic's images into the image cache; getImageFile
        // gives the path for a URL.
        option(d, "บันทึกออฟไลน์");
        assertEquals(d.getString(R.string.txt_save_offline_finished), ShadowToast.getTextOfLatestToast());
        File image = MainActivity.getImageFile("https://f.ptcdn.info/pic/tomyum-2.jpg");
        assertTrue(image.length() > 0);
        assertTrue(page(open(TOMYUM)).contains("src=\"file://" + image.getAbsolutePath() + "\""));   // the image cache is on
        // Clicking use_image_cache in Settings turns the cache off, after which pages keep the
        // remote image URLs.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.use_image_cache)).performClick();
        assertFalse(page(open(TOMYUM)).contains("file://" + image.getAbsolutePath()));

        forum.server.stop();
        // The offline extra, whatever its value, renders from the saved copy. The page loads even
        // with the stub stopped and still points at the cached image file.
        d = open(new Intent(RuntimeEnvironment.getApplication(), Display.class).putExtra("topic_id", TOMYUM).putExtra("offline", ""));
        String html = page(d);
        assertTrue(html.contains("แบ่งปันสูตรต้มยำกุ้งน้ำข้น") && html.contains("id=\"comment9\"") && html.contains("Offline Mode"));
        assertTrue(html.contains("src=\"file://" + image.getAbsolutePath() + "\""));
    }

    @Test
    public void readsThePageAloudUntilMuted() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("th", "TH", "TH"));   // Thai for Thailand: LANG_COUNTRY_AVAILABLE
        Display d = open(TOMYUM);
        // Reading aloud first asks the TTS engine to check its data. A passing result creates the
        // engine, and once it reports SUCCESS the title is spoken first.
        option(d, "อ่านออกเสียง");
        Intent check = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(d).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        StubForum.idle();
        shadowOf(d.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine is ready
        assertEquals("ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", shadowOf(d.tts).getLastSpokenText());
        View mute = d.findViewById(R.id.mute);
        // Mute hides its own button and empties speechQueue, so nothing further is spoken.
        mute.performClick();
        assertEquals(View.INVISIBLE, mute.getVisibility());
        assertTrue(d.speechQueue.isEmpty());
    }

    @Test
    public void copiesSharesAndOpensTheTopicLink() throws Exception {
        Display d = open(TOMYUM);
        ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the topic URL on the clipboard. comment_no, which the page's script
        // calls, copies a single comment's link instead.
        option(d, "คัดลอกลิงก์");
        assertEquals("https://pantip.com/topic/" + TOMYUM, clipboard.getText().toString());
        ((Display.WebAppInterface) shadowOf(d.webView).getJavascriptInterface("Android")).comment_no("comment3");
        assertEquals("https://pantip.com/topic/" + TOMYUM + "/comment3", clipboard.getText().toString());
        option(d, "แชร์");
        // Share starts a chooser whose EXTRA_INTENT carries the topic URL, a space and the title
        // as text.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://pantip.com/topic/" + TOMYUM + " ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", share.getStringExtra(Intent.EXTRA_TEXT));
        option(d, "เปิดในเบราว์เซอร์");
        assertEquals("https://pantip.com/topic/" + TOMYUM, shadowOf(d).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsACacheCopyOrSendsAGoneTopicToGoogleCache() throws Exception {
        MainActivity.deleteRecursively(new File(MainActivity.offlineDir + "/" + TOMYUM));   // no earlier copy to overwrite
        Display d = open(TOMYUM);
        // Choosing the first radio option downloads a cache copy as 1.dat under
        // offlineDir/topicId. The confirmation that follows opens it as an offline Display.
        option(d, "สำเนาแคช");
        AlertDialog cache = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) ((RadioGroup) cache.findViewById(R.id.radio_group_cache)).getChildAt(0)).setChecked(true);
        cache.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubForum.idle();
        assertTrue(new File(MainActivity.offlineDir + "/" + TOMYUM + "/1.dat").exists());
        confirm();   // open it now
        Intent offline = shadowOf(d).getNextStartedActivity();
        assertTrue(offline.hasExtra("offline") && offline.getStringExtra("topic_id").equals(TOMYUM));

        // For a topic the stub reports as gone, the screen shows the cache dialog with the page's
        // message. With no local copy, its positive button sends a cache: query to the browser and
        // finishes the screen.
        d = open("40199999");   // the forum's page says the topic is gone
        cache = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ไม่พบกระทู้นี้ หรือกระทู้ถูกลบไปแล้ว", ((TextView) cache.findViewById(R.id.is_deleted)).getText().toString());
        assertEquals(d.getString(R.string.txt_cache_not_found), ((TextView) cache.findViewById(R.id.details)).getText().toString());
        cache.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(d).getNextStartedActivity().getDataString().contains("cache:pantip.com/topic/40199999"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void opensTheTopicsImagesInTheGallery() throws Exception {
        Display d = open(TOMYUM);
        // The gallery option gathers the topic's image URLs and passes them to
        // ImageGalleryActivity under KEY_IMAGES.
        option(d, "รวมรูปในกระทู้");
        Intent gallery = shadowOf(d).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getStringArrayListExtra("KEY_IMAGES").containsAll(Arrays.asList(
                "https://f.ptcdn.info/pic/tomyum-1.jpg", "https://f.ptcdn.info/pic/tomyum-2.jpg")));
        // Tapping an image link opens it full screen at its index in that list: tomyum-2 is the
        // second image, so position 1.
        tap(d, "https://f.ptcdn.info/pic/tomyum-2.jpg");
        Intent full = shadowOf(d).getNextStartedActivity();
        assertEquals(FullScreenImageGalleryActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("KEY_POSITION", -1));
    }

    @Test
    public void routesLinksOutOfTheTopic() throws Exception {
        Display d = open(TOMYUM);
        // Each row holds a link, the activity it must start, and an extra key with its expected
        // value, or nulls when only the target is checked. The tag row shows that the
        // percent-encoded name is decoded.
        String[][] routes = {
                {"https://pantip.com/profile/1002?facebook_url=&facebook_name=", Profile.class.getName(), "profile_id", "1002"},
                {"http://pantip.com/message?mid=1002&name=malee", NewMessage.class.getName(), "name", "malee"},
                {"http://pantip.com/report?topocid=" + TOMYUM, report.class.getName(), "param", "topocid=" + TOMYUM},
                {"https://pantip.com/forum/cooking", TopicList.class.getName(), "url", "/forum/cooking"},
                {"http://pantip.com/tag/%E0%B8%95%E0%B9%89%E0%B8%99%E0%B9%84%E0%B8%A1%E0%B9%89", TopicList.class.getName(), "name", "ต้นไม้"},
                {"http://pantip.com/club/7001", TopicList.class.getName(), "url", "/club/7001"},
                {"https://pantip.com/topic/40100003/comment2", Display.class.getName(), "scroll", "comment2"},
                {"https://pantip.com/settings/profile", ProfileSettings.class.getName(), null, null}};
        for (String[] r : routes) {
            tap(d, r[0]);
            Intent started = shadowOf(d).getNextStartedActivity();
            assertEquals(r[0], r[1], started.getComponent().getClassName());
            if (r[2] != null) assertEquals(r[0], r[3], started.getStringExtra(r[2]));
        }
        // Links off the forum go to an outside viewer with the URL as intent data.
        tap(d, "https://example.com/recipe");
        assertEquals("https://example.com/recipe", shadowOf(d).getNextStartedActivity().getDataString());

        // Once confirmed, a block link stores member 1003 in friend_table with member_type 1, and
        // the profile link and name joined by "===".
        tap(d, "http://pantip.com/block?mid=1003&name=wichai&avatar=a.png&facebook_name=Wichai%20K&facebook_url=https%3A%2F%2Fwww.facebook.com%2Fwichai");
        confirm();
        Cursor c = MyApplication.database.rawQuery("SELECT member_type, facebook FROM friend_table WHERE member_id = ?", new String[]{"1003"});
        assertTrue(c.moveToFirst());
        assertEquals("1", c.getString(0));
        assertEquals("https://www.facebook.com/wichai===Wichai K", c.getString(1));
        c.close();

        // With checkActivities(true), startActivity throws when no activity resolves; the screen
        // catches it and shows it in an error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app takes this link
        tap(d, "line://ti/p/somchai");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error 083: android.content.ActivityNotFoundException"));
    }

    @Test
    public void votesInAPollAndShowsItsResultsOrItsForm() throws Exception {
        Display d = open("40100002");   // somchai has voted for the first choice
        Display.WebAppInterface android = (Display.WebAppInterface) shadowOf(d.webView).getJavascriptInterface("Android");
        android.poll_edit();
        StubForum.idle();
        assertTrue(page(d).contains("name=\"answer[0][]\" value=\"1\""));
        android.poll_result("topic_id=40100002&answer%5B0%5D%5B%5D=1");
        StubForum.idle();
        assertEquals("Voted", ShadowToast.getTextOfLatestToast());
        android.poll_show_result();
        StubForum.idle();
        assertTrue(page(d).contains("ต้มยำกุ้ง : <b class=\"poll-count\">0</b>") && page(d).contains("ผัดไทย : <b class=\"poll-count\">1</b>"));
    }

    @Test
    public void homeOrBackButtonSwitchAccountAndTheBackKeyClosingPanelsFirst() throws Exception {
        Display d = open(TOMYUM);
        View homeBack = d.findViewById(R.id.button_home_back);
        // Down and up 600 ms apart, with a real sleep between them, count as a long press and open
        // the home-or-back choice; item 0 stores home_back 0.
        homeBack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(600);   // a long press
        homeBack.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // HOME
        assertEquals(0, MyApplication.settings.getInt("home_back", 1));
        // A plain click then goes home, starting MainActivity with CLEAR_TOP set.
        homeBack.performClick();
        Intent home = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The profile image offers to switch account. Confirming clears is_login and starts Login.
        d.findViewById(R.id.profile_image).performClick();
        confirm();
        assertEquals(Login.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MyApplication.settings.getBoolean("is_login", true));

        // With the emoticon panel open, the back key closes the panel first, and onKeyDown returns
        // false for it.
        findByText(d.getWindow().getDecorView(), "อีโม").performClick();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(d.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.GONE, d.findViewById(R.id.image_container).getVisibility());
    }
}
