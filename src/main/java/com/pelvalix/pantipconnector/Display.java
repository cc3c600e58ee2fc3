package com.pelvalix.pantipconnector;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.melnykov.fab.FloatingActionButton;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.pelvalix.pantipconnector.library.activities.FullScreenImageGalleryActivity;
import com.pelvalix.pantipconnector.library.activities.ImageGalleryActivity;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.view.animation.PropertyAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows a single topic and its comments.
 * The inner tasks read and write this activity's fields directly, so their callbacks change the
 * state shared with the page.
 */
public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Icon snippets that renderComments splices into comment markup. They are static, and onCreate
     * reassigns replyButtonHtml, editIconHtml and smileButtonHtml for the chosen theme. The values
     * written here therefore hold only until the first Display is created, and each later instance
     * overwrites them for every instance. editIconBlackHtml is never reassigned; renderTopicPage
     * picks it for the light themes 1, 3 and 4.
     */
    static String replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
    static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
    static String editIconBlackHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
    static String smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";

    /**
     * Paging constants. A fetched server page holds 100 comments, and CommentsLoader re-splits
     * sorted comments into blocks of 100. onCreate sets commentsPerPage from topic_per_page and
     * pagesPerServerPage to 100 / commentsPerPage, so 25 gives 4, 50 gives 2 and 100 gives 1. Both
     * are static Integers, so every Display shares them and they follow the last onCreate.
     */
    static Integer
            commentsPerPage = 25,
            pagesPerServerPage = 4;

    /**
     * Month lookup used by formatThaiDate, which maps the month word in the page's date text to an
     * abbreviation. A month missing from the map makes the formatted date contain null.
     */
    static final Map<String, String> monthAbbreviations = new ThaiAbbreviationMap();
    static final Map<String, String> monthShortNames = new ThaiMonthShortNames();
    static final Map<String, String> monthFullNames = new ThaiMonthFullNames();
    static final Map<String, String> monthNumbers = new ThaiMonthNumbers();
    static final Map<String, String> topicTypeIcons = new IconMap();

    /**
     * Reads the numeric topic type from a hidden input. renderPage adds review assets for type 4
     * and chart and poll scripts for type 2. When nothing matches, topicType keeps its previous
     * value, which is "3" at start.
     */
    static private final Pattern topicTypePattern = Pattern.compile("<input type=\"hidden\" name=\"topic-type\" id=\"topic-type\" value=\"(\\d+)\">");
    /**
     * Title without the site suffix. DOTALL lets the title span lines, and the lazy group stops at
     * the first " - Pantip</title>". The captured text can still hold HTML entities, which
     * renderTopicPage decodes with Html.fromHtml.
     */
    static private final Pattern titlePattern = Pattern.compile("<title>(.*?) - Pantip</title>", Pattern.DOTALL);
    /**
     * Topic author link. Group 1 is the numeric profile id, which is compared with the stored
     * user_id to decide whether the edit link appears. Group 2 is the display name as HTML.
     */
    static private final Pattern ownerPattern = Pattern.compile("<a class=\"display-post-name owner\" id=\"\\d+\" target=\"_blank\" href=\".*://pantip.com/profile/(\\d+)\">(.*?)</a>", Pattern.DOTALL);
    /**
     * Author avatar, with group 1 the img src. The optional newlines, tabs and spaces between tags
     * let the pattern accept the page's indentation. An src without an http or https prefix is
     * later replaced by the default avatar.
     */
    static private final Pattern avatarPattern = Pattern.compile("<div class=\"display-post-avatar\">\\n?\\t*\\s*<a href=\".*://pantip.com/profile/\\d+\" target=\"_blank\">\\n?\\t*\\s*<img src=\"(.*?)\">\\n?\\t*\\s*</a>", Pattern.DOTALL);
    /**
     * Group 1 is the abbr title, the readable post time, which formatThaiDate shortens; data-utime
     * is skipped.
     */
    static private final Pattern dateTimePattern = Pattern.compile("<abbr title=\"(.*?)\" data-utime=\".*?\" class=\"timeago\"></abbr>", Pattern.DOTALL);
    /**
     * Topic like score. The class must be like-score followed by exactly three non-space
     * characters and then -score. With no match, a zero is rendered in the theme text color.
     */
    static private final Pattern voteScorePattern = Pattern.compile("<span class=\"like-score \\S\\S\\S-score\">(\\d+)</span>");
    /**
     * Matches the callback-status block that appears instead of topic content. Group 1 is the
     * message, and renderTopicPage turns it into the text of the cache dialog.
     */
    static private final Pattern statusMessagePattern = Pattern.compile("<div class=\"callback-status alone\">\\t*\\n?\\t*(.*?)(\\n?\\t*)?</div>", Pattern.DOTALL);
    /**
     * Topic body. Group 2 is the story HTML, group 3 the optional edit-history div whose title
     * attribute holds the edit time, and group 5 the optional poll end markers. The story matches
     * only when the Start footer marker follows it. A miss makes renderTopicPage toast that the
     * topic was not found.
     */
    static private final Pattern storyPattern = Pattern.compile("<div class=\"display-post-story-wrapper( xxxxxxxxx)?\">\\n?\\t*\\s*<div class=\"display-post-story\">\\n?\\t*\\s*(.*?)(<div class=\"edit-history\">(.*?)</div>)?\\n?\\t*\\s*</div>\\n?\\t*\\s*(<!-- End Polls -->\\n?\\t*\\s*<!-- Start svn -->\\n?\\t*\\s*)?</div>\\n?\\t*\\s*<!-- Start footer -->", Pattern.DOTALL);
    /**
     * Takes the first title attribute out of the edit-history block captured by storyPattern.
     */
    static private final Pattern titleAttributePattern = Pattern.compile("title=\"(.*?)\"");
    /**
     * One top or best comment block from the parts after the page-title counter. Groups used: 1
     * topcomment or bestanswer, 2 id, 3 comment number, 4 and 5 report data, 6 message, 7 like
     * score, 8 heart icon class, 9 emotion sum, 10 avatar, 11 profile id, 12 name, 13 badges, 14
     * date title, 15 the markup searched for emotion scores, 16 the voter list. The pattern
     * depends on exact newlines and spacing, so any change in the markup leaves both top lists
     * empty without raising an error.
     */
    static private final Pattern topCommentPattern = Pattern.compile("<div id=\"(topcomment|bestanswer)-(\\d+)\" class=\"display-post-wrapper .*?top-comment best-answer \">\\s*<div class=\"display-post-wrapper-inner\">.*?<div class=\"display-post-status-leftside\"> <span class=\"display-post-number\" id=\".*?\">ความคิดเห็นที่ (.*?)</span>\\n\\s*<div class=\"display-post-edit\">\\n\\s*<div class=\"display-post-edit-wrapper\"> <a title=\"แจ้งข้อความไม่เหมาะสม\" data-cmtno=\"(.*?)\" data-cmt=\"(.*?)\" class=\"icon icon-reportbin\" href=\"javascript:void\\(0\\);\"></a> </div>\\n\\s*</div>\\n\\s*<div class=\"display-post-story-wrapper comment-wrapper\">\\n\\s*<div class=\"display-post-story\"> (.*?) </div>\\n\\s*</div>\\n\\s*<div class=\"display-post-story-footer \">\\n\\s*<div class=\"display-post-story-footer-shadow\"></div>\\n\\s*<div class=\"display-post-action02\">\\n\\s*<div class=\"display-post-reply small-txt\"></div>\\n\\s*</div>\\n\\s*<div class=\"display-post-action comment-action\">\\n\\s*<div class=\"display-post-vote\"> <span class=\"like-score .*?\">(\\d+)</span> <a title=\"กดปุ่มนี้เพื่อบอกว่าเนื้อหานี้ดี \\(กดอีกทีเพื่อยกเลิก\\)\" class=\"icon-heart-like (.*?)\" href=\"javascript:void\\(0\\);\"><span></span></a>\\n\\s*</div>\\n\\s*<div class=\"display-post-emotion\"> <a class=\"emotion-vote\" href=\"javascript:void\\(0\\);\"> <span class=\"icon icon-emotion\"></span> <span class=\"emotion-score .*?\">(\\d+)</span> </a> </div>\\n\\s*<div class=\"display-post-avatar\">\\n\\s*<a href=\"/profile/\\d+\" class=\"avatarlink\" target=\"_blank\"> <img src=\"(.*?)\" /> </a>\\n\\s*<div class=\"display-post-avatar-inner\"> <a href=\"/profile/(\\d+)\" class=\"display-post-name\" target=\"_blank\">(.*?)</a>(.*?)\\n\\s*<br/>.*?title=\"(.*?)\"(.*?)<div class=\"emotion-vote-user small-txt-fixed.*?\".*?>(.*?)\\s*</div>\\n\\s*</div>\\n\\s*</div>\\n\\s*</div>", Pattern.DOTALL);

    // scores of the six emotion choices
    static private final Pattern emotionScoresPattern = Pattern.compile("<a title=\"ถูกใจ\" class=\"emotion-choice-icon w-label emo-01 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-heartlike.gif\"/><span class=\"label\">ถูกใจ</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ขำกลิ้ง\" class=\"emotion-choice-icon w-label emo-02 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-laugh.gif\"/><span class=\"label\">ขำกลิ้ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"หลงรัก\" class=\"emotion-choice-icon w-label emo-03 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-love.gif\"/><span class=\"label\">หลงรัก</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ซึ้ง\" class=\"emotion-choice-icon w-label emo-04 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-sad.gif\"/><span class=\"label\">ซึ้ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"สยอง\" class=\"emotion-choice-icon w-label emo-05 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-horror.gif\"/><span class=\"label\">สยอง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ทึ่ง\" class=\"emotion-choice-icon w-label emo-06 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-wow.gif\"/><span class=\"label\">ทึ่ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span>");

    /**
     * Reply input bar, which onCreate also stores as inputPanel. Its layout height is compared
     * with exact constants from MyApplication to tell the collapsed and expanded states apart.
     */
    View appBar2;
    Toolbar toolbar;
    /**
     * The image_container view that holds the emoticon fragment. Back closes it before anything
     * else except full-screen video.
     */
    View emoticonPanel;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;
    /**
     * Bottom action bar. hideBottomBar and showBottomBar move it by relative translations, so
     * callers check its visibility first to keep the moves paired.
     */
    ViewGroup appBar;
    /**
     * The canvas_post view; its visibility is the compose state. setBottomBarVisibility sets it,
     * and VISIBLE means the reply editor is open. Back and setDialogVisible close it first.
     */
    View postCanvas;

    // The video view for HTML5 videos
    private View customView;
    /**
     * Hidden while the user composes and shown again when the compose panel closes.
     */
    View adsContainer;
    /**
     * Full-screen FrameLayout that ChromeClient adds to the decor view. When both it and
     * customView are non-null, a video is full screen and Back hides it.
     */
    private FrameLayout customViewContainer;
    /**
     * ChromeClient.onHideCustomView calls this so the WebView learns that the full-screen view was
     * removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Hex color strings chosen by theme in onCreate. renderPage writes them into the body CSS, and
     * zero vote scores use textColor.
     */
    String textColor, backgroundColor;
    /**
     * emotionDialog is built lazily by toggleEmotionDialog. dialog is the options dialog, built
     * once in onClick_options and shown or dismissed by setDialogVisible.
     */
    AlertDialog emotionDialog, dialog;
    View displayRoot;
    private TextView actionBarTitle;
    /**
     * Scroll position at touch down, recorded only when auto_hide_bar is on.
     * onUpOrCancelMotionEvent compares the position at release against it.
     */
    private int lastScrollY;
    int scrollOffset;
    WebViewClient webViewClient;
    /**
     * topicHtml holds the topic page up to the comment template marker; when it is empty,
     * loadTopic fetches the page again. bookmarkClass is the CSS class given to unset bookmark
     * icons.
     */
    String topicUrl = "", bookmarkClass, topicHtml = "";
    TextToSpeech tts;
    /**
     * JSON of the last fetched comment page, replaced by parseTopicData. renderPage does nothing
     * while it is null. Its count and paging values drive the page links, the load-more links and
     * the page loops in several tasks.
     */
    JSONObject topicJson;
    /**
     * Top and best comments scraped from the topic page. They are rebuilt only while either one is
     * null, so later renders reuse the first result.
     */
    JSONArray bestAnswers, commentsArray;
    /**
     * Follow radio value from the topic page, or 0 when no radio is checked. onClick_options
     * unboxes it when it first builds the dialog, so renderTopicPage must have run before then.
     */
    Integer followStatus;

    // ObservableWebView (scrollable)
    ObservableWebView webView;
    /**
     * Underlined header above the editor; LoadCommentInfoTask writes the edit label and the
     * comment number into it.
     */
    TextView editLabel;
    mEditText commentEditText;
    private ChromeClient chromeClient = null;

    /**
     * Set by LoadCommentInfoTask when an existing comment has been loaded for editing.
     * onClick_post then sends EditPreviewTask instead of PreviewCommentTask, and EditPreviewTask
     * clears the flag.
     */
    boolean editing = false;
    boolean isLoading = false;

    /**
     * bodyPrefix collects the topic name, story and author for text-to-speech, and bodyText
     * collects the comment text that renderComments adds; startTtsPlayback reads both. sortMode is
     * default, vote or one of the six emotion keys.
     */
    String bodyPrefix = "", bodyText = "", sortMode = "default";
    boolean hasClub = false;
    /**
     * Set when the activity was opened through an ACTION_VIEW link.
     */
    boolean openedFromLink = false;
    /**
     * Comment filters read by renderComments and renderReplies. hasCommentLink records whether the
     * topic story had comment references; when it is set, loadTopic runs renderTopicPage again so
     * those links follow the current page. linkifyComments sets hasCommentReference.
     */
    Boolean onlyImageComments = false, onlyStarterComments = false, onlyMyComments = false,
            hasCommentLink = false, hasCommentReference = false;
    /**
     * Path suffix that loadTopic appends to the topic URL. The poll interface sets /result or
     * /edit, and /result makes renderTopicPage skip the author block.
     */
    String pageType = "";
    Boolean firstLoad = true;
    /**
     * commentAnchor holds a target such as comment12, comment12-3 or first_reply. It selects the
     * page to load and the element that renderPage scrolls to.
     */
    String commentAnchor = "", topicId = "", topicName = "", topicType = "3";
    /**
     * replyRef goes in front of the form fields when replyToComment is set. commentsHtml is the
     * rendered comment markup of the current page and is reset before each render.
     */
    String replyRef = "", bodyHtml = "", editCommentId = "", commentsHtml = "";
    /**
     * topicEdited makes renderTopicPage call renderPage with the comments it already has instead
     * of loading a page. hasVoted comes from the topic markup and from VoteTask.
     */
    boolean topicEdited = false, hasVoted = false;
    /**
     * Both are 1-based. serverPage is ceil(currentPage / pagesPerServerPage) and is the key for
     * pageCache and pageCommentsJson; with 25 comments per page, display page 6 falls in server
     * page 2.
     */
    Integer currentPage = 1, serverPage = 1;
    String editReplyId = "";
    Boolean lightTheme = false;
    /**
     * emotionParams is the target of the next reaction. renderTopicPage sets it to the topic, and
     * EmotionExpressTask clears it after a successful reaction.
     */
    String editReplyNo = "", replyText = "", editCommentNo = "", emotionParams = "",
            bookmarkOpacity = "", ownerClass = "";
    /**
     * Theme values; onCreate overwrites all three before the page is built.
     */
    String highlightColor = "#222244", cssMode = "css", keyboardIcon = "Keyboard-white.png";

    /**
     * pageCache maps a server page number, as a string, to that page's JSON as fetched.
     * pageCommentsJson maps the same keys to comment arrays sorted or filtered by CommentsLoader.
     * Background tasks read and write both, as does the UI thread.
     */
    JSONObject pageCache = new JSONObject(),
            pageCommentsJson = new JSONObject();

    /**
     * Base CSS classes for comment blocks; onCreate appends border, radius and spacing classes
     * from the layout settings.
     */
    String commentClass = "cell0 ";
    Boolean ttsEnabled = false;

    // TextToSpeech
    List<String> speechQueue = new ArrayList<>();
    /**
     * Set to 1 once the first queued line has been handed to the speech engine.
     */
    int speechIndex = 0;

    String savedText;
    /**
     * Makes loadTopic fetch the topic page even when topicHtml is already set. renderTopicPage
     * clears it after a full render; topic votes and topic reactions set it.
     */
    Boolean forceRefresh = false;
    /**
     * Set from the offline extra; pages are then read from files under MainActivity.offlineDir
     * instead of the network.
     */
    Boolean isOffline = false;
    /**
     * Converted to dp and used as the body's top padding, so content starts below the toolbar.
     */
    int toolbarHeight;
    /**
     * Read when the activity is constructed, and forced on by onCreate for offline topics. When
     * set, image URLs are rewritten to their cached copies.
     */
    Boolean useCachedImages = MyApplication.settings.getBoolean("is_use_cache", true);
    boolean stateFlag;
    /**
     * Favorite state, set from the topic page text and updated by BookmarkToggleTask. The options
     * switch reads it only when the dialog is first built.
     */
    boolean bookmarked;
    View inputPanel;
    String commentNo;
    /**
     * Makes PostCommentTask use save_reply instead of save_comment and put replyRef in front of
     * the request. It is cleared after a successful post or edit.
     */
    Boolean replyToComment = false;
    String commentsHighlight;
    String queryString;

    /**
     * Finds Thai references to other comments ("ความคิดเห็นที่ N", "คห. N", ...) and turns them into links:
     * an in-page scroll when the comment is on the current page, otherwise a /goto?comment... link.
     *
     * @param text comment text
     * @return text with the references replaced by <a> links
     */
    private String linkifyComments(String text) {
        // The pattern is compiled on every call. Group 1 is one of the Thai reference words, group
        // 2 is one to four digits, and group 3 is an optional hyphen with up to two digits for a
        // sub-comment.
        Matcher m;
        m = Pattern.compile(
                        "(\u0e04\u0e27\u0e32\u0e21\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48|\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48|\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19|\u0e04\u0e04\u0e2b\\.?|\u0e04\u0e2b\\.?|\u0e04\u0e04\u0e2b\\.?\\s?\u0e17\u0e35\u0e48|\u0e04\u0e2b\\.?\\s?\u0e17\u0e35\u0e48)\\s*(\\d\\d?\\d?\\d?)(-?\\d?\\d?)"
                , Pattern.DOTALL).matcher(text);
        // Each match rewrites every occurrence of the same text through String.replace. The
        // matcher keeps scanning the original text, so later references are still found.
        while (m.find()) {
            if (!hasCommentReference) {
                hasCommentReference = true;
            }

            // Example: with 25 comments per page, a reference to 30 belongs to page ceil(30 / 25)
            // = 2.
            Integer commentNo = Integer.parseInt(
                    thaiToArabicDigits(m.group(2)));

            // A reference to another page becomes a /goto?comment link, and a reference on the
            // current page scrolls in place. The hyphen of a sub-comment becomes an underscore, so
            // 30-2 targets comment30_2, the element id renderComments gives that reply.
            if (currentPage != (int) Math.ceil(((double) commentNo / commentsPerPage))) {
                text = text.replace(m.group(0), "<a href=\"/goto?comment"
                        + m.group(2) + thaiToArabicDigits(
                        m.group(3).replace("-", "_")
                ) + "\">" + m.group(0) + "</a>");
            } else {
                // The onclick calls scroll_animate_to from the page script and returns false, so
                // the # href does not navigate.
                text = text.replace(m.group(0), "<a onclick=\""
                        + "scroll_animate_to(comment" + m.group(2)
                        + thaiToArabicDigits(
                        m.group(3).replace("-", "_")
                ) + "); return false;\" href=\"#\">" + m.group(0) + "</a>");
            }
        }

        // The input comes back unchanged when nothing matched; renderTopicPage relies on that to
        // detect references.
        return text;
    }

    /**
     * Remembers a "comment..." anchor and moves to the page that holds that comment.
     */
    final void setCommentAnchor(String anchor) {
        // Anchors that do not start with comment, such as first_reply, are ignored and leave
        // currentPage unchanged.
        if (!anchor.startsWith("comment")) {
            return;
        }
        commentAnchor = anchor;
        // Example: comment57-3 with 25 per page gives comment number 57 and page ceil(57 / 25) =
        // 3. When no digits follow comment, the number is 0 and currentPage becomes 0.
        Matcher matcher = Pattern.compile("comment(\\d+).*").matcher(commentAnchor);
        int commentNo = matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;
        currentPage = (int) Math.ceil((double) commentNo / commentsPerPage);
    }

    /**
     * Html.fromHtml decodes entities and tags in the title. DisplayHeightUpdater is posted so that
     * it runs after the title view has been laid out with the new text.
     */
    private void showTitle(String s) {
        actionBarTitle.setText(Html.fromHtml(s));
        actionBarTitle.post(new DisplayHeightUpdater(this));
    }

    /**
     * Replaces the ten Thai digit characters U+0E50 to U+0E59 with ASCII 0 to 9, one character at
     * a time; other characters stay as they are.
     */
    private static String thaiToArabicDigits(String input) {
        return input.replace('\u0e50', '0').replace('\u0e51', '1').replace('\u0e52', '2').replace('\u0e53', '3')
                .replace('\u0e54', '4').replace('\u0e55', '5').replace('\u0e56', '6').replace('\u0e57', '7')
                .replace('\u0e58', '8').replace('\u0e59', '9');
    }

    /**
     * A dim amount of zero with FLAG_DIM_BEHIND keeps the content behind the window from darkening
     * while it closes.
     */
    private void makeWindowTransparent() {
        getWindow().getAttributes().dimAmount = 0.0F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    // manage views
    private void hideBottomBar() {
        // Cancelling first stops a running slide, so the new relative offset starts from the
        // current position.
        PropertyAnimator.animate(appBar)
                .cancel();
        PropertyAnimator.animate(appBar)
                .translationYBy(appBar.getHeight())
                .setDuration(200L)
                .start();
        appBar.setVisibility(View.GONE);
    }

    /**
     * The bar is made visible before the slide so the upward move can be seen. The translation is
     * relative, so this call undoes one earlier hideBottomBar.
     */
    final void showBottomBar() {
        appBar.setVisibility(View.VISIBLE);
        PropertyAnimator.animate(appBar)
                .cancel();
        PropertyAnimator.animate(appBar)
                .translationYBy(-appBar.getHeight())
                .setDuration(200L)
                .start();
    }

    /**
     * Asks the page script to scroll to the bottom.
     */
    public void down(View view) {
        MyApplication.animateClick(view);
        webView.loadUrl("javascript:scroll_animate_to_bottom();");
    }

    /**
     * Each emotion button sends its server key. renderComments and CommentsLoader read the same
     * keys from comment emotion data.
     */
    public void emo_heartlike(View view) {
        expressEmotion("like");
    }

    public void emo_horror(View view) {
        expressEmotion("scary");
    }

    public void emo_laugh(View view) {
        expressEmotion("laugh");
    }

    public void emo_love(View view) {
        expressEmotion("love");
    }

    /**
     * The sad button sends the impress key.
     */
    public void emo_sad(View view) {
        expressEmotion("impress");
    }

    public void emo_wow(View view) {
        expressEmotion("surprised");
    }

    /**
     * The close animation is replaced after every finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.shrink_to_middle);
    }

    /**
     * Shows the comments of the current page: from the sorted/filtered cache or the page cache
     * when they are there, otherwise by loading them.
     */
    void loadCurrentPage() {
        // Nothing can load before the topic id is known.
        if (topicId.equals("")) {
            return;
        }
        // Both are cleared because renderComments appends to bodyText, and a stale commentsHtml
        // would show under the new page.
        commentsHtml = "";
        bodyText = "";
        // Four display pages (pagesPerServerPage) share one fetched page, and the caches are keyed by that
        // number as a string. Pages 1-4 map to key "1", and page 5 maps to key "2".
        serverPage = (int) Math.ceil((double) currentPage / pagesPerServerPage);
        // Any non-default sort mode reads the sorted or filtered pageCommentsJson. If that key
        // is missing but the topic JSON has comments, CommentsLoader builds it in the background.
        if (!sortMode.equals("default")) {
            // Exceptions here are only printed, and the page stays as it was.
            try {
                if (pageCommentsJson.has(String.valueOf(serverPage))) {
                    commentsHtml = renderComments(pageCommentsJson.getJSONArray(String.valueOf(serverPage)), "", false);
                    renderPage();
                } else if (topicJson != null && topicJson.has("comments")) {
                    // CommentsLoader fetches every server page it lacks, sorts the comments, fills
                    // pageCommentsJson and renders the current page itself.
                    new Display.CommentsLoader(this).executeOnExecutor(MainActivity.threadPool);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pageCache.has(String.valueOf(serverPage))) {
            // A cached page without comments renders nothing here but still hides the progress
            // bar.
            try {
                if (pageCache.getJSONObject(String.valueOf(serverPage)).has("comments")) {
                    commentsHtml = renderComments(pageCache.getJSONObject(String.valueOf(serverPage))
                            .getJSONArray("comments"), "", false);
                    renderPage();
                }
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                MyApplication.logError(e, "039");
            }
        } else {
            // Fetches the server page. The param is the comment anchor when there is one other
            // than first_reply, otherwise pageN for server pages after the first, and otherwise
            // empty. Example: with no anchor and currentPage 6 at 25 per page, serverPage is 2 and
            // the param is page2.
            loadCommentPage(!commentAnchor.equals("") && !commentAnchor.equals("first_reply") ? commentAnchor
                    : serverPage > 1 ? "page" + serverPage : "", serverPage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the voice-data check that onClick_tts starts.
        if (requestCode == 101) {
            // On the first pass the engine is created with TtsInitListener. On later passes any
            // current speech is stopped and playback starts again from the top of the page text.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                if (tts == null) {
                    tts = new TextToSpeech(this, new TtsInitListener(this));
                } else {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                    startTtsPlayback();
                }
            } else {
                // Without voice data the system installer is opened. If no activity can handle
                // that intent, a toast with setup instructions is shown.
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (Exception e) {
                    MyApplication.showToast("\u0e42\u0e1b\u0e23\u0e14\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07 Google Text to speech \u0e08\u0e32\u0e01 Google play \u0e41\u0e25\u0e30\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e43\u0e19 Setting>TTS \u0e02\u0e2d\u0e07 Android \u0e43\u0e2b\u0e49\u0e40\u0e1b\u0e47\u0e19 Google TTS \u0e41\u0e25\u0e30\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e20\u0e32\u0e29\u0e32\u0e40\u0e1b\u0e47\u0e19\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22");
                }
            }
        }
        // super runs for every request code, so other results still reach their handlers.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 1002 is SmsPermissionClickListener's; once SMS may be sent, the register SMS is offered.
        if (requestCode == 1002 && android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            new MyApplication.SmsRegisterTask(this).executeOnExecutor(MainActivity.threadPool);
    }

    /**
     * Each formatting button wraps the current selection in the forum's bracket tags through
     * insertFormatTag.
     */
    public void onClick_align_bold(View view) {
        insertFormatTag("b");
    }

    public void onClick_align_center(View view) {
        insertFormatTag("center");
    }

    public void onClick_align_italic(View view) {
        insertFormatTag("i");
    }

    public void onClick_align_left(View view) {
        insertFormatTag("left");
    }

    public void onClick_align_right(View view) {
        insertFormatTag("right");
    }

    public void onClick_align_spoil(View view) {
        insertFormatTag("spoil");
    }

    public void onClick_align_under(View view) {
        insertFormatTag("u");
    }

    /**
     * Asks for confirmation before switching accounts.
     */
    public void onClick_change_user(View view) {
        MyApplication.showConfirmDialog(this, getString(R.string.txt_do_you_want_to_switch_account));
    }

    /**
     * Copies the canonical topic URL with the text ClipboardManager, shows it in a toast and
     * closes the options dialog.
     */
    public void onClick_copy(View view) {
        String url = "https://pantip.com/topic/" + topicId;
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(url);
        Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
        setDialogVisible(View.GONE);
    }

    /**
     * Collects every image in the topic and its comments in the background, then opens the
     * gallery.
     */
    public void onClick_create_gallery(View view) {
        new ImageSearchTask().executeOnExecutor(MainActivity.threadPool);
        setDialogVisible(View.GONE);
    }

    /**
     * Opening or closing the expand control first hides the emoticon panel.
     */
    public void onClick_expand(View view) {
        MyApplication.animateClick(view);
        ImageView expandButton = findViewById(R.id.appbar2_expand_button);
        TextView expandText = findViewById(R.id.appbar2_expand_text);
        if (emoticonPanel.getVisibility() == View.VISIBLE) {
            emoticonPanel.setVisibility(View.GONE);
        }
        // Only a height exactly equal to appBarCollapsedHeight counts as collapsed. Any other height
        // collapses the bar.
        if (appBar2.getLayoutParams().height == MyApplication.appBarCollapsedHeight) {
            // When expanded, the icon and the label switch to collapse.
            appBar2.getLayoutParams().height = MyApplication.appBarExpandedHeight;
            expandButton.setImageResource(R.drawable.appbar_collapse);
            expandText.setText(R.string.txt_collapse);
        } else {
            appBar2.getLayoutParams().height = MyApplication.appBarCollapsedHeight;
            expandButton.setImageResource(R.drawable.appbar_expand);
            expandText.setText(R.string.txt_expand);
        }
    }

    /**
     * false marks a user request rather than an unavailable topic, so the cache dialog shows no
     * error text.
     */
    public void onClick_google_cache(View view) {
        showCacheDialog(false, "");
        setDialogVisible(View.GONE);
    }

    public void onClick_home(View view) {
        // With home_back 0, the page is blanked and MainActivity starts with CLEAR_TOP. Clearing
        // bodyHtml and topicJson makes onResume load the topic again if this activity returns.
        if (MyApplication.prefs.getInt("home_back", 1) == 0) {
            bodyHtml = "";
            topicJson = null;
            webView.loadDataWithBaseURL("http://pantip.com", "", "text/html", "UTF-8", "");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MyApplication.startActivity(this, intent, null);
        } else {
            // With any other setting the activity closes, using the shared-element transition on
            // Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
            makeWindowTransparent();
        }
    }

    /**
     * Opening the panel collapses an expanded input bar, adds the EmoticonFragment only while the
     * container is empty so it is added once, and hides the soft keyboard.
     */
    public void onClick_image_container(View view) {
        MyApplication.animateClick(view);
        if (emoticonPanel.getVisibility() == View.GONE) {
            if (appBar2.getLayoutParams().height == MyApplication.appBarExpandedHeight) {
                appBar2.getLayoutParams().height = MyApplication.appBarCollapsedHeight;
                ImageView expandButton = findViewById(R.id.appbar2_expand_button);
                TextView expandText = findViewById(R.id.appbar2_expand_text);
                expandButton.setImageResource(R.drawable.appbar_expand);
                expandText.setText(R.string.txt_expand);
            }
            if (((ViewGroup) findViewById(R.id.image_container)).getChildCount() == 0) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.image_container, new MainActivity.EmoticonFragment(), "someTag2");
                transaction.commit();
            }
            emoticonPanel.setVisibility(View.VISIBLE);
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } else {
            emoticonPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the topic in an external browser.
     */
    public void onClick_open_in_browser(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pantip.com/topic/" + topicId)));
        setDialogVisible(View.GONE);
    }

    public void onClick_options(View view) {
        MyApplication.animateClick(view);
        // The dialog is built once and reused. Checkbox, spinner and favorite states are read only
        // at this first build, so later changes to the prefs, bookmarked or followStatus do not
        // show.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_options, null);

            CheckBox autoHideBarBox = dialogView.findViewById(R.id.auto_hide_bar);
            autoHideBarBox.setChecked(MyApplication.prefs.getBoolean("auto_hide_bar", false));
            autoHideBarBox.setOnCheckedChangeListener(new AutoHideSwitchListener(this));

            CheckBox expandSubcommentBox = dialogView.findViewById(R.id.auto_expand_subcomment);
            expandSubcommentBox.setChecked(MyApplication.prefs.getBoolean("auto_expand_subcomment", false));
            expandSubcommentBox.setOnCheckedChangeListener(new AutoExpandSubcommentCheckListener(this));

            CheckBox ttsAutoReadBox = dialogView.findViewById(R.id.tts_auto_read_display);
            ttsAutoReadBox.setChecked(MyApplication.prefs.getBoolean("tts_auto_read_display", false));
            ttsAutoReadBox.setOnCheckedChangeListener(new TtsAutoReadCheckListener(this));

            CheckBox ttsSubCommentBox = dialogView.findViewById(R.id.tts_read_sub_comment);
            ttsSubCommentBox.setChecked(MyApplication.prefs.getBoolean("tts_read_sub_comment", false));
            ttsSubCommentBox.setOnCheckedChangeListener(new TtsSubCommentCheckListener(this));

            CheckBox showSpoilBox = dialogView.findViewById(R.id.show_spoil);
            showSpoilBox.setChecked(MyApplication.prefs.getBoolean("show_spoil", false));
            showSpoilBox.setOnCheckedChangeListener(new ShowSpoilCheckListener(this));

            Spinner filterSpinner = dialogView.findViewById(R.id.spinner_filter);
            ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this,
                    R.array.comment_filter, android.R.layout.simple_spinner_item);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            filterSpinner.setAdapter(filterAdapter);
            filterSpinner.setOnItemSelectedListener(new FilterSelectedListener(this));

            Spinner sortSpinner = dialogView.findViewById(R.id.spinner_sort);
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this,
                    R.array.comment_sort, android.R.layout.simple_spinner_item);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(new ReplySortSelectedListener(this));

            Spinner perPageSpinner = dialogView.findViewById(R.id.spinner_comment_per_page);
            ArrayAdapter<CharSequence> perPageAdapter = ArrayAdapter.createFromResource(this,
                    R.array.comment_per_page, android.R.layout.simple_spinner_item);
            perPageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            perPageSpinner.setAdapter(perPageAdapter);
            // Maps the stored per-page value to a spinner position: 50 is 1, 100 is 2 and any
            // other value is 0.
            perPageSpinner.setSelection(MyApplication.prefs.getInt("topic_per_page", 25) == 50 ? 1
                    : MyApplication.prefs.getInt("topic_per_page", 25) == 100 ? 2 : 0);
            perPageSpinner.setOnItemSelectedListener(new PerPageSelectedListener(this));

            Spinner followSpinner = dialogView.findViewById(R.id.spinner_follow);
            ArrayAdapter<CharSequence> followAdapter = ArrayAdapter.createFromResource(this,
                    R.array.follow_topic, android.R.layout.simple_spinner_item);
            followAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            followSpinner.setAdapter(followAdapter);
            // Maps the follow value to a spinner position: 3 to 0, 1 to 1, 4 to 2 and 0 to 3. Any
            // other value keeps the spinner's default.
            if (followStatus.intValue() == 3) {
                followSpinner.setSelection(0);
            } else if (followStatus.intValue() == 1) {
                followSpinner.setSelection(1);
            } else if (followStatus.intValue() == 4) {
                followSpinner.setSelection(2);
            } else if (followStatus.intValue() == 0) {
                followSpinner.setSelection(3);
            }
            followSpinner.setOnItemSelectedListener(new FollowTypeSelectedListener(this));

            SwitchCompat favoriteSwitch = dialogView.findViewById(R.id.switch_fav);
            // The favorite and follow controls are hidden for a user who is not logged in.
            if (!MyApplication.prefs.getBoolean("is_login", false)) {
                favoriteSwitch.setVisibility(View.GONE);
                followSpinner.setVisibility(View.GONE);
            } else {
                favoriteSwitch.setVisibility(View.VISIBLE);
                followSpinner.setVisibility(View.VISIBLE);
                favoriteSwitch.setChecked(bookmarked);
            }
            // SwitchToggleListener receives the switch so that a failed request can flip it back.
            favoriteSwitch.setOnCheckedChangeListener(new SwitchToggleListener(this, favoriteSwitch));

            builder.setView(dialogView);
            builder.setCancelable(true);
            dialog = builder.create();
            // The custom window animation applies only when enable_animation4 is on.
            if (MyApplication.prefs.getBoolean("enable_animation4", true)) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.OptionsDialogAnimation;
            }
        }
        // This runs both for a newly built dialog and for a reused one.
        setDialogVisible(View.VISIBLE);
    }

    /**
     * An empty editor is refused before any state changes.
     */
    public void onClick_post(View view) {
        MyApplication.animateClickedView(view);
        TextView postText = findViewById(R.id.appbar2_post_text);
        View imageContainer = findViewById(R.id.image_container);
        if (commentEditText.getText().length() == 0) {
            MyApplication.showShortToast(getString(R.string.txt_message_empty));
            return;
        }
        // Input stays disabled until the posting or editing task finishes. The compose panel and
        // the emoticon panel close.
        setInputEnabled(false);
        setBottomBarVisibility(View.GONE);
        if (imageContainer.getVisibility() == View.VISIBLE) {
            imageContainer.setVisibility(View.GONE);
        }
        // editing selects the edit path that LoadCommentInfoTask prepared.
        if (editing) {
            new EditPreviewTask(this).execute();
        } else {
            new PreviewCommentTask(this).execute();
        }

    }

    public void onClick_refresh(View view) {
        // forceRefresh makes loadTopic fetch the topic page again, and removing the current server
        // page from pageCache makes its comments be fetched again too.
        forceRefresh = true;
        pageCache.remove(String.valueOf(serverPage));
        loadTopic();
        setDialogVisible(View.GONE);
    }

    public void onClick_save_offline(View view) {
        // Saves the topic, its comment pages and its images for offline reading.
        new OfflineSaveTask().execute();
        setDialogVisible(View.GONE);
    }

    /**
     * Shares the topic URL followed by the topic name as plain text.
     */
    public void onClick_share(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, topicName);
        String urlToShare = "https://pantip.com/topic/"
                + this.topicId
                + " "
                + topicName;
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
        startActivity(Intent.createChooser(sendIntent, "แชร์กระทู้พันทิป ..."));
        setDialogVisible(View.GONE);
    }

    public void onClick_strike_out(View view) {
        insertFormatTag("s");
    }

    public void onClick_tts(View view) {
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // The TTS data check result returns with request code 101.
            startActivityForResult(checkIntent, 101);
        } catch (Exception e) {
            MyApplication.showError(e, "E_TTS");
        }
        setDialogVisible(View.GONE);
    }

    /**
     * Asks the page script to scroll to the top.
     */
    public void onClick_up(View view) {
        MyApplication.animateClickedView(view);
        webView.loadUrl("javascript:scroll_animate_to_top();");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation can change whether the status bar is shown.
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's group id carries the image id, a key into MainActivity.imageUrlById. The
        // action is chosen by comparing the item title with the localized remove and open labels.
        int id = item.getGroupId();
        String imageUrl = MainActivity.imageUrlById.get(String.valueOf(id));
        if (item.getTitle().toString().equals(getString(R.string.txt_remove))) {
            MyApplication.confirmDeletePicture(this, String.valueOf(id), imageUrl);
        } else if (item.getTitle().toString().equals(getString(R.string.txt_open))) {
            MyApplication.openImageGallery(this, imageUrl);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initActivity runs before createSwipeBack sets up the layout, and every findViewById
        // below depends on that layout.
        super.onCreate(savedInstanceState);
        MainActivity.initActivity(this, true);

        this.analytics = FirebaseAnalytics.getInstance(this);

        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_display);
        if (swipeBack != null) {
            // SwipeBackGate decides whether a move starts the swipe-back gesture.
            swipeBack.setOnInterceptMoveEventListener(new SwipeBackGate(this));
        }

        Intent intent = getIntent();
        // Offline topics are read from files and use cached images.
        if (intent.hasExtra("offline")) {
            isOffline = true;
            useCachedImages = true;
        }

        appBar = findViewById(R.id.appbar);
        appBar2 = findViewById(R.id.appbar2);
        // inputPanel and appBar2 are the same view.
        inputPanel = appBar2;
        this.adsContainer = findViewById(R.id.ads_container);
        this.progressBar = findViewById(R.id.progress);
        emoticonPanel = findViewById(R.id.image_container);
        displayRoot = findViewById(R.id.display_root);
        this.postCanvas = findViewById(R.id.canvas_post);
        toolbar = findViewById(R.id.tool_bar);

        // The toolbar becomes the action bar and shows a custom title view, so the default title
        // is turned off.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = null;
        // Without an inflater the activity closes before any view setup.
        if (mInflater != null) {
            mCustomView = mInflater.inflate(R.layout.actionbar_display, (ViewGroup) toolbar, false);
        } else {
            MyApplication.showShortToast("Error inflator nulled");
            finish();
            return;
        }
        actionBarTitle = mCustomView.findViewById(R.id.title);
        actionBar.setCustomView(mCustomView);

        toolbar.setContentInsetsAbsolute(0, 0);

        // Example: topic_per_page 50 gives pagesPerServerPage 2, and 100 gives 1.
        commentsPerPage = MyApplication.settings.getInt("topic_per_page", 25);
        pagesPerServerPage = 100 / commentsPerPage;

        // Reading comments per page here replaces the static default of 25. That default matches
        // pagesPerServerPage 4, which is 100 / 25.
        commentEditText = findViewById(R.id.tb_messages);

        // Focus and selection listeners watch the editor.
        commentEditText.setOnFocusChangeListener(new DisplayFocusListener(this));
        commentEditText.setOnSelectionChangedListener(new CommentSelectionListener(this));
        editLabel = findViewById(R.id.reply_header);
        editLabel.setPaintFlags(editLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A scroll extra sets the anchor and the page that holds it.
        if (intent.hasExtra("scroll")) {
            setCommentAnchor(intent.getStringExtra("scroll"));
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            topicUrl = intent.getData().toString()
                    .replace("m.", "")
                    .replace("http://pantip.com", "https://pantip.com");
            Matcher topicMatcher = Pattern.compile("https://(m\\.|www\\.)?pantip.com/topic/(\\d+)(.*)").matcher(topicUrl);
            if (topicMatcher.find()) {
                topicId = topicMatcher.group(2);
                String extra = topicMatcher.group(3);
                if (extra.startsWith("/comment")) {
                    setCommentAnchor(extra.replace("/", ""));
                }
            }
            openedFromLink = true;
        } else {
            // From inside the app, the url extra gives the id, and a topic_id extra overrides it.
            if (intent.hasExtra("url")) {
                topicUrl = intent.getStringExtra("url").replace("http://pantip.com", "https://pantip.com");
                Matcher m = Pattern.compile("https://pantip.com/topic/(\\d+).*").matcher(topicUrl);
                if (m.find()) {
                    topicId = m.group(1);
                }
            }

            if (intent.hasExtra("topic_id")) {
                topicId = intent.getStringExtra("topic_id");
            }
        }

        // The screen size is stored in MainActivity for the pre-Lollipop body width in renderPage.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        MainActivity.screenWidth = size.x;
        MainActivity.screenHeight = size.y;


        // With neither a URL nor an id, a toast is shown and the activity finishes.
        if (topicUrl.equals("") && topicId.equals("")) {
            Toast.makeText(this, "No url or topic id", Toast.LENGTH_SHORT).show();
            finish();
        }

        // A page extra overrides the page worked out from the scroll anchor.
        if (intent.hasExtra("page")) {
            currentPage = intent.getIntExtra("page", 1);
        }

        if (topicId == null) {
            MyApplication.showShortToast(getString(R.string.txt_no_topic_id));
            finish();
        }

        // The bookmark button appears when a comment bookmark is stored for this topic.
        if (!getBookmarkLocation(topicId).equals("")) {
            setBookmarkButtonVisibility(View.VISIBLE);
        }

        webViewClient = new DisplayWebViewClient(this);

        webView = findViewById(R.id.web);
        webView.setScrollViewCallbacks(this);
        webView.setWebViewClient(webViewClient);

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bundled scripts and the Android interface.
        // LOAD_CACHE_ELSE_NETWORK serves cached resources without checking the network.
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Page scripts call the WebAppInterface methods through the name Android.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // A stored bookmark becomes the anchor only when neither the intent nor the link gave one.
        // It then also sets currentPage, which overrides a page extra.
        if (commentAnchor.equals("")) {
            if (!getBookmarkLocation(topicId).equals("")) {
                setCommentAnchor(getBookmarkLocation(topicId));
            }
        }

        ImageView homeBackButton = findViewById(R.id.button_home_back);
        // home_back 0 shows the home icon; any other value shows the back arrow.
        if (MyApplication.settings.getInt("home_back", 1) == 0) {
            setBackIcon(homeBackButton, 0);
        } else {
            setBackIcon(homeBackButton, 1);
        }
        homeBackButton.setOnTouchListener(new LongPressButtonListener(this));

        // Theme 0 or an unknown value is the default dark theme; 1 is light, 2 black, 3 pink and 4
        // brown. Each case sets the stylesheet, the keyboard icon, the highlight and page colors
        // and the static icon snippets. Cases 1, 3 and 4 also set lightTheme, which picks black
        // icons in the page.
        switch (MyApplication.settings.getInt("themes", 0)) {
            case 1:
                cssMode = "css_light";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFFFFF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.LightBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.LightForeground));
                replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                lightTheme = true;
                break;
            case 2:
                cssMode = "css_black";
                keyboardIcon = "keyboard-white.png";
                highlightColor = "#404040";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackForeground));
                replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
                editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
                smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
                break;
            case 3:
                cssMode = "css_pink";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFd0FF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkForeground));
                replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                lightTheme = true;
                break;
            case 4:
                cssMode = "css_brown";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFd0FF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownForeground));
                replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                lightTheme = true;
                break;
            case 0:
            default:
                cssMode = "css";
                keyboardIcon = "keyboard-white.png";
                highlightColor = "#222244";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.Background));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.Foreground));
                replyButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
                editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
                smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
                lightTheme = false;
                break;
        }

        // With bookmarks hidden, unset icons get the opacity0 class and opacity 0, which is passed
        // to the page script's bookmark function. With bookmarks shown, they use 0.2.
        if (!MyApplication.settings.getBoolean("layout_show_bookmark", true)) {
            bookmarkClass = "opacity0";
            bookmarkOpacity = "0";
        } else {
            bookmarkClass = "";
            bookmarkOpacity = "0.2";
        }

        // Border setting "1" adds a drop shadow.
        if (MyApplication.settings.getString("layout_border", "1").equals("1")) {
            commentClass += "dropshadow ";
        }

        // The owner block copies the classes as they stand at this point, before radius and
        // spacing are added, and always uses top/bottom space without side space. Example: with
        // borders on, it is cell0 dropshadow space_topbottom space_leftright_no.
        ownerClass = commentClass + "space_topbottom space_leftright_no";

        if (MyApplication.settings.getBoolean("layout_corner_radius", true)) {
            commentClass += "show_radius ";
        }

        if (MyApplication.settings.getBoolean("layout_space_leftright", true)) {
            commentClass += "space_leftright ";
        } else {
            commentClass += "space_leftright_no ";
        }

        if (MyApplication.settings.getBoolean("layout_space_topbottom", true)) {
            commentClass += "space_topbottom ";
        } else {
            commentClass += "space_topbottom_no ";
        }

        // The WebView background matches the page color, so no other color shows while the page
        // loads.
        webView.setBackgroundColor(Color.parseColor(backgroundColor));

        //Clear notification for current topic
        Cursor res = MyApplication.database.rawQuery("SELECT topic_id, count1, count2 FROM notification_table", null);
        // count1 is the seen count and count2 the latest count. This topic's row is marked seen,
        // and every other row adds its unseen count to sum. Example: other rows (3, 5) and (7, 7)
        // give sum 2, and the badge becomes 2 plus new_message_count. With no rows, the stored
        // counts are left alone.
        try {
            if (res.getCount() > 0) {
                res.moveToFirst();

                int sum = 0;
                while (res.isAfterLast() == false) {
                    if (res.getString(0).equals(topicId)) {
                        if (res.getInt(1) != res.getInt(2)) {
                            String query = "UPDATE notification_table SET count1 = count2 WHERE topic_id = ?";
                            MyApplication.database.execSQL(query, new Object[]{res.getString(0)});
                        }
                    } else {
                        sum += res.getInt(2) - res.getInt(1);
                    }
                    res.moveToNext();
                }
                MyApplication.settingsEditor.putInt("new_topic_count", sum);
                MyApplication.settingsEditor.putInt("known_notification_count",
                        sum + MyApplication.settings.getInt("new_message_count", 0));
                MyApplication.settingsEditor.apply();
                MyApplication.setBadgeCount(
                        getApplication(),
                        sum + MyApplication.settings.getInt("new_message_count", 0));
            }
        } finally {
            // The cursor is closed in finally even when an update throws.
            res.close();
        }

        ImageView profileImageView = findViewById(R.id.profile_image);
        // For a logged-in user, notifications and the profile image are refreshed.
        if (MyApplication.settings.getBoolean("is_login", false)) {
            new MainActivity.NotificationTask(this).executeOnExecutor(MainActivity.threadPool);
            new MainActivity.AnimatedImageTask(profileImageView, this, 100)
                    .executeOnExecutor(MainActivity.threadPool, MyApplication.settings.getString("profile_image", ""));
        }

        String title = "Loading";
        if (intent.hasExtra("title")) {
            // Leading "[SR]" and "[CR]" markers are removed, each with an optional "&nbsp;", and
            // only at the start. For example, "[SR]&nbsp;Title" becomes "Title".
            title = intent.getStringExtra("title")
                    .replaceAll("^\\[SR\\](&nbsp;)?", "")
                    .replaceAll("^\\[CR\\](&nbsp;)?", "");
        }
        // The title shows before loading starts; renderTopicPage replaces it with the page title
        // when the two differ.
        showTitle(title);

        // Records the screen view with Firebase Analytics.
        MyApplication.logAnalytics(analytics, "Display");
    }

    @Override
    public void onDestroy() {
        // Hiding the bar and removing the WebView from its container detach it before it is
        // destroyed.
        appBar.setVisibility(View.GONE);
        ViewGroup wrapper = findViewById(R.id.web_container);
        if (wrapper != null) {
            wrapper.removeAllViews();
        }

        // The blank page and the null clients keep late page callbacks from reaching this
        // activity. webView becomes null, and renderPage and EmotionExpressTask check for that.
        webView.loadDataWithBaseURL("http://pantip.com", "", "text/html", "UTF-8", "");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        // Queued speech is dropped and the engine is shut down.
        if (tts != null) {
            speechQueue.clear();
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
            tts = null;
        }
        // The options dialog is dismissed so its window is not leaked with the activity.
        if (dialog != null) {
            dialog.dismiss();
        }

        MyApplication.placeholderActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes these in order: full-screen video, the emoticon panel, then the compose
        // panel. Each of these cases returns without calling super, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View imageContainer = findViewById(R.id.image_container);
            if (customViewContainer != null && customView != null) {
                chromeClient.onHideCustomView();
                return false;
            } else if (imageContainer.getVisibility() == View.VISIBLE) {
                imageContainer.setVisibility(View.GONE);
                return false;
            } else if (findViewById(R.id.canvas_post).getVisibility() == View.VISIBLE) {
                setBottomBarVisibility(View.GONE);
                return false;
            } else {
                // Only when none of them is open does Back reach super and close the activity,
                // after the editor text is saved as this topic's draft in log_table.
                makeWindowTransparent();
                try {
                    this.updateLogMessage(commentEditText.getText().toString());
                } catch (Exception e) {
                    MyApplication.showError(e, "E200");
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for all WebViews in the process; onResume resumes
        // them.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        // After the login screen, the account state is refreshed: notifications, profile image and
        // image inventory when logged in, otherwise the compose panel closes.
        if (MyApplication.loginScreenShown) {
            MyApplication.loginScreenShown = false;
            ImageView profileImageView = findViewById(R.id.profile_image);


            if (MyApplication.settings.getBoolean("is_login", false)) {
                new MainActivity.NotificationTask(this).executeOnExecutor(MainActivity.threadPool);
                new MainActivity.AnimatedImageTask(profileImageView, this, 100)
                        .executeOnExecutor(MainActivity.threadPool, MyApplication.settings.getString("profile_image", ""));
                MainActivity.ImageInventoryFragment inventory = MainActivity.inventoryFragment;
                if (inventory != null) {
                    inventory.reload(this);
                }
            } else {
                setBottomBarVisibility(View.GONE);
            }
        }

        // The first load happens here, because bodyHtml is empty after onCreate and after the home
        // path of onClick_home.
        if (bodyHtml.equals("")) {
            loadTopic();
        }
    }

    public void onclick_bookmark(View view) {
        // Bookmarks are found by comment number, which sorted views do not follow, so only a
        // warning is shown.
        if (!sortMode.equals("default")) {
            MyApplication.showShortToast("bookmark อาจไม่ทำงานเมื่อมีการจัดเรียงความเห็น");
        }
        MyApplication.animateClickedView(view);
        String loc = getBookmarkLocation(topicId);
        Matcher m = Pattern.compile("comment(\\d+).*").matcher(loc);
        if (m.find()) {
            int commentNumber = Integer.parseInt(m.group(1));
            // Example: a bookmark at comment60 with 25 per page lies on page ceil(60 / 25) = 3. On
            // that page the page script scrolls to it; on any other page the anchor moves there
            // and the topic reloads.
            if (currentPage == Math.ceil(commentNumber / commentsPerPage.doubleValue())) {
                webView.loadUrl("javascript:scroll_animate_to_bookmark();");
            } else {
                setCommentAnchor(getBookmarkLocation(topicId));
                loadTopic();
            }
        }
    }

    void renderTopicPage() {
        // The owner block is opened before the empty check, so an empty topicHtml returns without
        // using it.
        StringBuilder display = new StringBuilder();
        display.append("<div class=\"").append(ownerClass).append(" owner\">");
        if (topicHtml.equals("")) {
            return;
        }

        // parts[0] is the topic itself. Each later part follows a page-title counter and may hold
        // top or best comment blocks.
        String[] parts = topicHtml.split("<div class=\"display-post-wrapper pageno-title pageno-title-counter\"");

        String firstPart = parts[0];
        Matcher m2;
        Matcher m3;
        Matcher m5;
        Matcher m6;
        Matcher m7;
        Matcher m8;
        Matcher mc;

        // A status message is shown instead of the topic
        mc = statusMessagePattern.matcher(firstPart);
        if (mc.find()) {
            // br tags become blank lines and center tags are removed. The cache dialog is shown as
            // for an unavailable topic, and rendering stops.
            showCacheDialog(true, mc.group(1).replaceAll("<br/>", "\n\n").replaceAll("<center>", "").replaceAll("</center>", ""));
            return;

        } else {

            // Get topic ID when not passed
            if (topicId.equals("")) {
                // When the main post wrapper carries no id, an error dialog opens and rendering
                // stops; its button closes the activity.
                Matcher m1 = Pattern.compile("<div class=\"display-post-wrapper main-post type\" id=\"topic-(\\d+)\">").matcher(firstPart);
                if (m1.find()) {
                    topicId = m1.group(1);
                } else {
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Error");
                        builder.setMessage("ไม่พบหมายเลขกระทู้");
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.txt_close), new DismissAndFinishListener(this));
                        builder.show();
                    }
                    return;
                }
            }

            // show the bookmark button when the topic is bookmarked
            if (!getBookmarkLocation(topicId).equals("")) {
                findViewById(R.id.appbar_bookmark_botton).setVisibility(View.VISIBLE);
            }

            // The favorite state is true when the page contains this Thai label.
            if (firstPart.contains("เอาออกจากกระทู้โปรด")) { //check bookmark status
                bookmarked = true;
            } else {
                bookmarked = false;
            }

            // Check topic-type:
            m2 = topicTypePattern.matcher(firstPart);
            if (m2.find()) topicType = m2.group(1);

            // follow status
            m8 = Pattern.compile("<input id='follow_.*?' type=\"radio\" name='follow_topic'\\s*value=\"(\\d+)\" checked='checked'\\s*/>").matcher(firstPart);
            // When no follow radio is checked, the value is 0.
            if (m8.find())
                followStatus = Integer.parseInt(m8.group(1));
            else
                followStatus = 0;

            // get topic name
            m3 = titlePattern.matcher(firstPart);

            if (m3.find()) {
                // topicName is plain text for sharing, history and speech. The title view is
                // updated when the intent gave no title or gave a different one.
                topicName = Html.fromHtml(m3.group(1)).toString();
                if (!getIntent().hasExtra("title")) {
                    showTitle(m3.group(1));
                } else if (!getIntent().getStringExtra("title").equals(m3.group(1))) {
                    showTitle(m3.group(1));
                }
            } else {
                // A missing title still renders, with a placeholder heading and name.
                display.append("<h2 class=\"title\">not found</h2>");
                topicName = "unknown topic name";
            }
            // The topic name starts the speech text.
            bodyPrefix += topicName;

            //save to topic log
            if (topicJson != null && MyApplication.settings.getBoolean("log_history", true)) {
                // On a first load topicJson is still null, so the history entry is written by
                // renderPage instead.
                try {
                    String commentCount = topicJson.has("count") ? topicJson.getString("count") : "0";
                    MyApplication.logTopicHistory(topicId, topicName, commentCount, false);
                } catch (Exception e) {
                    MyApplication.showError(e, "035");
                }
            }

            m8 = Pattern.compile("<em id=\"deindex_notice\" class=\"display-post-title-remark focus02-txt small-txt\">\\n?\\t*(.*?)<br>\\n?\\t*\\s*</em>", Pattern.DOTALL).matcher(firstPart);
            // A deindex notice is shown above the topic.
            if (m8.find()) {
                display.append("<div class=\"deindex_notice\">").append(m8.group(1)).append("</div>");
            }

            String suggestEmotion = "";
            // Emotion summary, shown only when layout_show_emotion is on. emotionScoresPattern
            // gives six counts in the order like, laugh, love, impress, scary, surprised. The
            // counts are listed only when their total is above 5, and zero counts are left out.
            // Example: 3, 2, 1, 0, 0, 0 sum to 6 and give three bracketed entries.
            if (MyApplication.settings.getBoolean("layout_show_emotion", true)) {
                m8 = emotionScoresPattern.matcher(firstPart);
                int like1 = 0, like2 = 0, like3 = 0, like4 = 0, like5 = 0, like6 = 0;
                if (m8.find()) {
                    like1 = Integer.parseInt(m8.group(1));
                    like2 = Integer.parseInt(m8.group(2));
                    like3 = Integer.parseInt(m8.group(3));
                    like4 = Integer.parseInt(m8.group(4));
                    like5 = Integer.parseInt(m8.group(5));
                    like6 = Integer.parseInt(m8.group(6));

                    if ((like1 + like2 + like3 + like4 + like5 + like6) > 5) {
                        if (like1 > 0) suggestEmotion += "[" + like1 + " ถูกใจ] ";
                        if (like2 > 0) suggestEmotion += "[" + like2 + " ขำกลิ้ง] ";
                        if (like3 > 0) suggestEmotion += "[" + like3 + " หลงรัก] ";
                        if (like4 > 0) suggestEmotion += "[" + like4 + " ซึ้ง] ";
                        if (like5 > 0) suggestEmotion += "[" + like5 + " สยอง] ";
                        if (like6 > 0) suggestEmotion += "[" + like6 + " ทึ่ง] ";
                    }
                }
                // The voter list is read from the emotion-vote-user block. The first pattern also
                // captures the number of extra voters; the fallback pattern reads a list that
                // lacks that sentence.
                m8 = Pattern.compile("<div class=\"emotion-vote-user small-txt-fixed\"  >\\n\\t*\\s*(.*?)รวมถึงอีก (\\d+) คน ร่วมแสดงความรู้สึก\\t*\\s*</div>", Pattern.DOTALL).matcher(firstPart);
                if (m8.find()) {
                    int t = Integer.valueOf(m8.group(2));
                    suggestEmotion += buildEmotionHtml(parseEmotionList(m8.group(1)), String.valueOf(t > 10 ? t + 10 : ""));
                } else {
                    m8 = Pattern.compile("<div class=\"emotion-vote-user small-txt-fixed\"\\s*>\\n\\t*\\s*(.*?)\\t*\\s*</div>\\n").matcher(firstPart);
                    if (m8.find()) {
                        suggestEmotion += buildEmotionHtml(parseEmotionList(m8.group(1)), "");
                    }
                }
            }

            // Get topic author and date
            String topic_owner = "";
            String topic_owner_id = "";
            String topic_date = "";
            String topic_ip = "";
            String topic_bloggang = "";
            String topic_pic = "";
            String vote_score;

            // User Info - tag DIV
            m5 = ownerPattern.matcher(firstPart);
            if (m5.find()) {
                topic_owner_id = m5.group(1);
                topic_owner = m5.group(2);
            }

            // User Info - avatar image
            m6 = avatarPattern.matcher(firstPart);
            if (m6.find()) {
                topic_pic = m6.group(1);
            }

            // Parse date time
            m7 = dateTimePattern.matcher(firstPart);
            if (m7.find()) {
                topic_date = m7.group(1);
            }

            // Parse vote score
            m8 = voteScorePattern.matcher(firstPart);
            if (m8.find()) {
                vote_score = "<font color=\"#FF6600\">" + m8.group(1) + "</font>";
            } else {
                vote_score = "<font color=\"" + textColor + "\">0</font>";
            }

            // Parse vote status
            if (firstPart.contains("<a title=\"กดปุ่มนี้เพื่อบอกว่าเนื้อหานี้ดี (กดอีกทีเพื่อยกเลิก)\" class=\"icon-heart-like i-vote\""))
                hasVoted = true;
            else hasVoted = false;

            display.append("<div class=\"button_container_top\">");
            // The edit link appears when the author's profile id equals the stored user_id.
            if (topic_owner_id.equals(MyApplication.settings.getString("user_id", ""))) {
                display.append("<a href=\"https://pantip.com/edit_topic\">");
                // Themes 1, 3 and 4 are the light ones and use the black edit icon.
                if (MyApplication.settings.getInt("themes", 0) == 1 || MyApplication.settings.getInt("themes", 0) == 3 || MyApplication.settings.getInt("themes", 0) == 4)
                    display.append(editIconBlackHtml);
                else
                    display.append(editIconHtml);
                display.append("</a>");
            }

            display.append("</div>");

            // The topic type icon comes from topicTypeIcons.
            display.append("<img class=\"img-topic-type\" src=\"file:///android_asset/topic_icon/").append(topicTypeIcons.get(topicType)).append("\" />");

            display.append("<span class=\"display-post-tag-wrapper\">");
            Pattern patternTag = Pattern.compile("<div class=\"display-post-tag-wrapper\">(.*?)</div>", Pattern.DOTALL);
            Matcher matcherTag = patternTag.matcher(firstPart);
            // A club line replaces the whole tag list and sets hasClub; otherwise the tag wrapper
            // is copied as it is.
            if (matcherTag.find()) {
                Pattern patternClub = Pattern.compile("<span class=\"remark-four-txt\">คลับ : (.*?)</span>");
                Matcher matcherClub = patternClub.matcher(matcherTag.group(0));
                if (matcherClub.find()) {
                    display.append("<span class=\"club_label\"><b>คลับ: </b>").append(matcherClub.group(1)).append("</span>");
                    hasClub = true;
                } else {
                    display.append(matcherTag.group(0));
                }
            }
            display.append("</span>");

            // Parse content
            m8 = storyPattern.matcher(firstPart);
            if (m8.find()) {
                // edit date time
                String edit_date = "";
                Matcher m9;
                // Group 3 is the edit history, and its first title attribute becomes the edited-at
                // line under the story.
                if (m8.group(3) != null && !m8.group(3).equals("")) {
                    m9 = titleAttributePattern.matcher(m8.group(3));
                    if (m9.find()) edit_date = "<div class=\"modified\">แก้ไขข้อความเมื่อ " + m9.group(1) + "</div>";
                }

                String story = m8.group(2);
                // Speech gets the story's plain text before image URLs are rewritten.
                bodyPrefix += "\n" + Html.fromHtml(story);
                if (useCachedImages) {
                    story = MainActivity.replaceImageUrls(story);
                }
                // Comment references are linked here. A changed story sets hasCommentLink, so
                // loadTopic renders the topic again when the page changes, because the links
                // depend on currentPage.
                String replaced = linkifyComments(story);
                if (!replaced.equals(story)) {
                    story = replaced;
                    if (!hasCommentLink) hasCommentLink = true;
                } else {
                    if (hasCommentLink) hasCommentLink = false; // Reset if no comment link.
                }

                // The emotion div carries the class emo plus the topic id, the target that
                // EmotionExpressTask passes to inject_emo. It stays hidden when there is no
                // summary.
                display
                        .append("<div class=\"display-post-story\">")
                        .append(story)
                        .append(" ").append(edit_date)
                        .append("</div>")
                        .append("<div class=\"emotion ").append(suggestEmotion.equals("") ? "hidden" : "").append(" emo").append(topicId).append("\">").append(suggestEmotion).append(" ").append("").append("</div>");

                String avatar = topic_pic;
                // An avatar without an http or https prefix falls back to the default image;
                // otherwise m.jpg is swapped for l.jpg.
                if (!avatar.contains("https://") && !avatar.contains("http://")) {
                    avatar = "https://pantip.com/images/unknown-avatar-128x128.png";
                } else {
                    avatar = avatar.replace("m.jpg", "l.jpg");
                }

                // The poll result view skips the author block and only closes the div.
                if (!pageType.equals("/result")) {
                    String badge;
                    // Badges are checked in this order: official id member, organization, mobile,
                    // then none. These are the three images getMemberIconHtml also uses.
                    Pattern member_icon = Pattern.compile("<a title=\"สมาชิกอย่างเป็นทางการ\" class=\"icon-memberbadge-mini icon-memberbadge-smile\" href=\"/profile/\\d+\" target=\"_blank\"></a>\\n?\\s*\\t*(<br>|<a title=\"BlogGang\")", Pattern.DOTALL);
                    if (member_icon.matcher(firstPart).find())
                        badge = "<img src=\"file:///android_asset/member_id.png\" class=\"user_icon\"/>";
                    else {
                        member_icon = Pattern.compile("<a title=\"สมาชิกแบบองค์กร\" class=\"icon-memberbadge-mini icon-memberbadge-organization\" href=\"/profile/\\d+\" target=\"_blank\"></a>\\n?\\s*\\t*<br>", Pattern.DOTALL);
                        if (member_icon.matcher(firstPart).find())
                            badge = "<img src=\"file:///android_asset/member_headphone.png\" class=\"user_icon\"/>";
                        else {
                            member_icon = Pattern.compile("<a title=\"สมาชิกแบบมือถือ\" class=\"icon-memberbadge-mini icon-memberbadge-mobile\" href=\"/profile/\\d+", Pattern.DOTALL);
                            if (member_icon.matcher(firstPart).find())
                                badge = "<img src=\"file:///android_asset/member_telephone.png\" class=\"user_icon\"/>";
                            else badge = "";
                        }
                    }

                    // Reads the blog award text and the IP shown next to the date.
                    Matcher bloggang = Pattern.compile("<a class=\"icon-3rdparty-mini bg-awards\" target=\"_blank\" href=\".*://\\S+.bloggang.com\">(.+?)</a>").matcher(firstPart);
                    if (bloggang.find()) topic_bloggang = bloggang.group(1);
                    m6 = Pattern.compile("<span class=\"display-post-ip unfocus-txt\">&nbsp;\\[(IP: \\d.*?)\\]</span>").matcher(firstPart);
                    if (m6.find()) topic_ip = m6.group(1);
                    // The avatar src may be a cached copy, while original-url keeps the remote
                    // address.
                    display
                            .append("<div class=\"table_author\"><img class=\"avatar\" src=\"")
                            .append(MainActivity.getCachedUrl(avatar, useCachedImages))
                            .append("\" original-url=\"")
                            .append(avatar)
                            .append("\"/>")
                            .append("<span class=\"profile\" id=\"")
                            .append(topic_owner_id)
                            .append("\" facebook_url=\"\" facebook_name=\"\"><span id=\"username\">")
                            .append(topic_owner)
                            .append("</span> ")
                            .append("<img class=\"arrow_indicator\" src=\"file:///android_asset/arrow_down");
                    if (lightTheme) display.append("_black");
                    display
                            .append(".png\">")
                            .append(badge)
                            .append(" ")
                            .append(firstPart.contains("icon-3rdparty-mini icon-3rdparty-fb") ? "<img src=\"file:///android_asset/facebook.png\" class=\"user_icon\"/>" : "")
                            .append(" ")
                            .append(Pattern.compile("<a title=\"BlogGang\" class=\"icon-memberbadge-mini icon-memberbadge-bloggang\" href=\"https://\\S+.bloggang.com\" target=\"_blank\"></a>").matcher(firstPart).find() ? "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/>" : "")
                            .append(" ").append(topic_bloggang).append("<br /><span class=\"dateprofile\">").append(formatThaiDate(topic_date)).append("</span> <span class=\"ipax\">").append(topic_ip.replace(" ", "")).append("</span></span></div>");
                } else {
                    display.append("</div>");
                }

                // The author's name ends the speech prefix, and emotionParams now targets the
                // topic.
                bodyPrefix += "\nตั้งกระทู้โดย\n" + topic_owner;
                emotionParams = "id=" + topicId + "&type=topic";

                // Two button rows, with the first container hidden. With layout_show_button on,
                // both containers close after the first row and the second row stands on its own.
                // With it off, the hidden container stays open around the second row as well and
                // is closed after the reply button.
                display.append("<div class=\"button_container0\" style=\"display:none;\">");

                display.append("<div class=\"button_container0\">");

                //profile buttom
                display.append("<a class=\"button-item author ").append("width33").append("\" id=\"").append(topic_owner_id).append("\" facebook_url=\"\" facebook_name=\"\"><img class=\"img-button\" src=\"file:///android_asset/profile").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_profile)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //msg buttom
                display.append("<a class=\"button-item message_link ").append("width33").append("\" href=\"/message?mid=").append(topic_owner_id).append("&name=").append(topic_owner).append("\"><img class=\"img-button\" src=\"file:///android_asset/mail").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_message)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //report button
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"https://pantip.com/report?topocid=").append(topicId).append("\">");
                // Light themes use the black trash icon.
                if (lightTheme)
                    display.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage-black.png\" />");
                else display.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage.png\" />");
                display.append("&nbsp;").append(getString(R.string.txt_report_topic)).append("</a>");
                if (MyApplication.settings.getBoolean("layout_show_button", false)) {
                    display.append("<div class=\"button_space\"></div></div></div>");
                } else {
                    display.append("</div><div class=\"button_space\"></div>");
                }

                // The second row holds the vote, emotion and reply links. The vote icon is orange
                // when hasVoted is set, otherwise black on light themes and gray on the others.
                display.append("<div class=\"button_container0\" >");
                //vote button
                display.append("<a class=\"button-item ").append("width33").append("\" id=\"votea").append(topicId).append("\" href=\"/vote?\"><img id=\"voteimg").append(topicId).append("\" class=\"img-button\" src=\"file:///android_asset/plus-").append(hasVoted ? "orange" : lightTheme ? "black" : "gray").append(".png\" />").append("<span class=\"vote\" id=\"vote").append(topicId).append("\">&nbsp;").append(vote_score).append("</span>").append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //emotion button
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"/emo?\"><img class=\"img-button\" src=\"file:///android_asset/smile").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_emotion)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                // reply
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"/reply?\"><img class=\"img-button\" src=\"file:///android_asset/Message-Edit").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_reply)).append("</a>").append("</div>");

                if (!MyApplication.settings.getBoolean("layout_show_button", false)) {
                    display.append("</div>");
                }

                display.append("</div>");
                // bodyHtml is the finished topic block that renderPage puts at the top of the
                // document.
                bodyHtml = display.toString();

                // Page that holds the comment named in the anchor
                m8 = Pattern.compile("comment(\\d+)(-\\d+)").matcher(commentAnchor);
                // Example: a sub-comment anchor comment130-2 at 25 per page gives page ceil(130 /
                // 25) = 6. The second pattern handles a plain anchor such as comment130.
                if (m8.find()) {
                    currentPage = (int) Math.ceil(Double.parseDouble(m8.group(1)) / commentsPerPage);
                } else {
                    m8 = Pattern.compile("comment(\\d+)$").matcher(commentAnchor);
                    if (m8.find()) {
                        currentPage = (int) Math.ceil((double) Integer.parseInt(m8.group(1)) / commentsPerPage);
                    }
                }

                try {
                    // Top comments are scraped once per activity, as long as both arrays exist
                    // afterwards. A parse error is only printed and keeps whatever was gathered so
                    // far.
                    if (commentsArray == null || bestAnswers == null) {
                        commentsArray = new JSONArray();
                        bestAnswers = new JSONArray();
                        for (int i = 1; i < parts.length; i++) {
                            Matcher m = topCommentPattern.matcher(parts[i]);
                            // One part can hold several blocks.
                            while (m.find()) {
                                JSONObject userMeta = new JSONObject();
                                // Badges from group 13 become the same user_meta shape that
                                // fetched comment JSON uses, so renderComments renders scraped and
                                // fetched comments alike.
                                Matcher bg = Pattern.compile("<a title=\"BlogGang\" class=\"icon-memberbadge-mini icon-memberbadge-bloggang\" href=\".*://(.*?).bloggang.com\" target=\"_blank\"></a>").matcher(m.group(13));
                                if (bg.find()) {
                                    JSONObject bloggang = new JSONObject();
                                    bloggang.put("id", bg.group(1));
                                    bloggang.put("link", "https://" + bg.group(1) + ".bloggang.com");
                                    userMeta.put("bloggang", bloggang);
                                }
                                if (m.group(13).contains("memberbadge-smile")) {
                                    userMeta.put("icon", new JSONObject().put("type", "smile"));
                                    userMeta.put("user_type", "id_card");
                                    userMeta.put("verified", true);
                                } else if (m.group(13).contains("memberbadge-organization")) {
                                    userMeta.put("icon", new JSONObject().put("type", "organization"));
                                } else if (m.group(13).contains("memberbadge-mobile")) {
                                    userMeta.put("icon", new JSONObject().put("type", "mobile"));
                                    userMeta.put("user_type", "sms");
                                    userMeta.put("verified", true);
                                }

                                JSONObject comment = new JSONObject();

                                comment.put("_id", m.group(2)); //topcomment-nnnn
                                comment.put("comment_no", m.group(3)); //ความคิดเห็นที่ nnn

                                comment.put("ref_cmt_no_report", m.group(4));
                                comment.put("ref_cmt_report", m.group(5)); //data-cmt
                                comment.put("message", m.group(6)); //content
                                comment.put("point", m.group(7)); //score

                                JSONObject goodBadVote = new JSONObject();
                                goodBadVote.put("bad_voted", "");
                                goodBadVote.put("class_score", "top-score");
                                goodBadVote.put("good_voted", m.group(8)); //class of the heart-like icon
                                goodBadVote.put("point", m.group(7)); //score
                                comment.put("good_bad_vote", goodBadVote);

                                JSONObject emotion = new JSONObject();
                                emotion.put("sum", m.group(9));  //score
                                // The extra-voters sentence is removed before the voter list is
                                // parsed.
                                String emotionlist = m.group(16).replaceAll("รวมถึงอีก (\\d+) คน ร่วมแสดงความรู้สึก", "");
                                emotion.put("latest", parseEmotionList(emotionlist)); //emotion-vote-user
                                String mlist = m.group(15);
                                // Only positive counts are stored, each as an object with a count
                                // field, under the keys renderComments reads.
                                Matcher subMatch = emotionScoresPattern.matcher(mlist);
                                if (subMatch.find()) {
                                    int like1 = Integer.parseInt(subMatch.group(1));
                                    int like2 = Integer.parseInt(subMatch.group(2));
                                    int like3 = Integer.parseInt(subMatch.group(3));
                                    int like4 = Integer.parseInt(subMatch.group(4));
                                    int like5 = Integer.parseInt(subMatch.group(5));
                                    int like6 = Integer.parseInt(subMatch.group(6));
                                    if (like1 > 0) emotion.put("like", new JSONObject().put("count", like1));
                                    if (like2 > 0) emotion.put("laugh", new JSONObject().put("count", like2));
                                    if (like3 > 0) emotion.put("love", new JSONObject().put("count", like3));
                                    if (like4 > 0)
                                        emotion.put("impress", new JSONObject().put("count", like4));
                                    if (like5 > 0) emotion.put("scary", new JSONObject().put("count", like5));
                                    if (like6 > 0)
                                        emotion.put("surprised", new JSONObject().put("count", like6));
                                }

                                comment.put("emotion", emotion);

                                JSONObject user = new JSONObject();
                                JSONObject avatar_image = new JSONObject();

                                //user - avatar
                                avatar_image.put("medium", m.group(10));
                                String m_avatar_image = m.group(10);
                                // The large avatar is derived by swapping _m. for _l. in the file
                                // name.
                                avatar_image.put("large", m_avatar_image.replace("_m.", "_l."));
                                user.put("avatar", avatar_image);

                                user.put("mid", m.group(11)); //pantipid
                                user.put("name", m.group(12));  //pantipname
                                user.put("link", "/profile/" + m.group(11)); //link
                                user.put("user_meta", userMeta);
                                comment.put("user", user);
                                comment.put("data_addrtitle", m.group(14));

                                // Best answers get active_best_answer, which renderComments shows
                                // as the chosen answer. The others keep class_score top-score and
                                // show as top answers.
                                if (m.group(1).equals("bestanswer")) {
                                    comment.put("active_best_answer", true);
                                    bestAnswers.put(comment);
                                } else {
                                    //Normal comment
                                    commentsArray.put(comment);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After an edit, the topic is rebuilt around the comments already rendered;
                // otherwise the current comment page is loaded.
                if (topicEdited) {
                    renderPage();
                    topicEdited = false;
                } else {
                    loadCurrentPage();
                }
                // The refresh request is used up once the topic has been rebuilt.
                forceRefresh = false;
                return;
            }
            // Reached when storyPattern did not match.
            MyApplication.showToast(getString(R.string.txt_error_topic_not_found));
        }
    }

    public void preview_message_click(View view){
        // Shows a preview of the editor text; an empty editor only gets a toast.
        if (commentEditText.getText().length() > 0 )
            new MyApplication.PreviewCommentTask(Display.this, commentEditText.getText().toString()).executeOnExecutor(MainActivity.taskExecutor);
        else
            MyApplication.showShortToast("โปรดใส่ข้อความ");
    }

    void startTtsPlayback() {
        // Playback needs the Thai voice with country support; without it, setup steps are shown.
        if (tts.isLanguageAvailable(new Locale("th", "TH")) != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("ขั้นตอนการติดตั้ง Text-to-speech Engine");
                builder.setMessage("1. โปรดลง App \"Google Text-to-speech\" จาก Play store ท่านที่เคยติดตั้งแล้วให้ update เป็น version ล่าสุดเพื่อรองรับภาษาไทย" +
                        "\n\n2. ใน Settings > Language & input > Text to speech output" +
                        "\n - เลือก Engine เป็น Google TTS" +
                        "\n - Install voice data ภาษาไทย" +
                        "\n - เลือกภาษาเป็นภาษาไทย");
                builder.setPositiveButton("OK", new DialogDismissListener(this));
                builder.show();
            }
        }
        else {
            // The mute button becomes visible and stops playback through FabClearListener.
            final FloatingActionButton fab = findViewById(R.id.mute);
            fab.setOnClickListener(new FabClearListener(Display.this, fab));
            fab.setVisibility(View.VISIBLE);
            HashMap<String, String> speechMap = new HashMap<>();
            speechMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            speechIndex = 1;
            String chunks[];
            // On page 1 the topic is read before the comments.
            String displayText = (currentPage==1) ? bodyPrefix + bodyText : bodyText;
            speechQueue.clear();
            // Runs of newlines collapse to one, the spoiler button text is removed and blank lines
            // are skipped. Example: two newlines, A, a newline and B give a queue of A and B.
            chunks = displayText.replaceAll("\\n+", "\n").replaceAll("\\[Spoil\\] คลิกเพื่อดูข้อความที่ซ่อนไว้", "").split("\n");
            for (int count = 0; count < chunks.length; count++)
                if (!chunks[count].equals("")) speechQueue.add(chunks[count]);
            if (speechQueue.isEmpty()) {
                MyApplication.showShortToast("เกิดข้อผิดพลาด ไม่พบข้อความอ่าน");
                return;
            }
            // Only the first line is spoken here, with an utterance id. SpeechProgressListener is
            // registered after this first call and gets the same parameters.
            tts.speak(speechQueue.get(0), TextToSpeech.QUEUE_ADD, speechMap);
            tts.setOnUtteranceProgressListener(new SpeechProgressListener(Display.this, fab, speechMap));
        }
    }

    /**
     * Builds the Previous button for earlier sub-comments. Callers pass the reply count first and
     * the first loaded reply second, and a link appears only when that second value is above 1.
     * Example: 12 replies, first loaded 3 and comment 777 give src first=3&cid=777&c=12&ac=p plus
     * the author id and ref_reply, id prev-btn-777 and the label Previous (3). It throws when
     * topicJson has no paging.author_mid.
     */
    private String buildPreviousCommentsLink(int cV, int totalSub, int cid, String replyString) throws JSONException {
        if (totalSub > 1)
            return "<div class=\"" + commentClass + " replier sub-comment load_more\" src=\"first=" + totalSub + "&cid=" + cid + "&c=" + String.valueOf(cV) + "&ac=p&o=" + topicJson.getJSONObject("paging").getInt("author_mid") + "&ref_reply=" + replyString + "\" id=\"prev-btn-" + cid + "\">Previous (" + totalSub + ") ... </div>";
        else
            return "";
    }

    /**
     * Rewrites dates of the form two-digit day, month word, a year starting with 25, a time word,
     * the time and a closing marker. The day loses a leading zero, the month goes through
     * monthAbbreviations and only the year's last two digits remain. Example: day 05, a month,
     * year 2567 and time 10:30 give 5, the abbreviation, 67 and 10:30. Text that does not match
     * comes back unchanged.
     */
    public static String formatThaiDate(String matchArg) {
        Pattern p = Pattern.compile("(\\d\\d) (\\S+) 25(\\d\\d) เวลา (.*) น.");
        Matcher m = p.matcher(matchArg);
        return (m.find()) ? m.group(1).replaceFirst("^0","") + " " + monthAbbreviations.get(m.group(2)) +  " " + m.group(3) + ", " + m.group(4) + " น." : matchArg;
    }

    @Override
    public void onDownMotionEvent() {
        // The touch-down position is recorded only when auto_hide_bar is on.
        if (!MyApplication.settings.getBoolean("auto_hide_bar", false))
            return;
        lastScrollY = webView.getCurrentScrollY();
    }


    /**
     * Parses one comment page into topicJson and renders its comments; null or empty input changes
     * nothing.
     */
    void parseTopicData(String data) throws JSONException {
        if (data == null || data.equals(""))
            return;
        topicJson = new JSONObject(data);
        // For a logged-in user, check_pinit is the server's bookmark. A comment bookmark that
        // differs from the local one is saved locally, which also syncs it back, and is shown in
        // the page; it becomes the anchor when none is set. Without a server bookmark, an existing
        // local one is sent to the server. A missing check_pinit throws to the caller.
        if (MyApplication.settings.getBoolean("is_login", false)) {
            String checkPinit = topicJson.getString("check_pinit");
            if (checkPinit.matches("^comment.*")) {
                if (!getBookmarkLocation(topicId).equals(checkPinit)) {
                    saveBookmark(getApplication(), topicId, topicName, checkPinit);
                    webView.loadUrl("javascript:set_bookmark(" + JSONObject.quote(checkPinit) + ");");
                    View bookmarkButton = findViewById(R.id.appbar_bookmark_botton);
                    if (bookmarkButton.getVisibility() == View.GONE)
                        bookmarkButton.setVisibility(View.VISIBLE);
                }
                if (commentAnchor.equals(""))
                    commentAnchor = getBookmarkLocation(topicId);
            }
            else if (!getBookmarkLocation(topicId).equals("") && MyApplication.settings.getBoolean("is_login", false)) {
                new BookmarkSyncTask(getApplication()).execute("mark="+ getBookmarkLocation(topicId) + "&topic_id=" + topicId + "&del=N");
            }
        }
        // renderComments applies the current page window to these comments.
        if (topicJson.has("comments"))
            commentsHtml = renderComments(topicJson.getJSONArray("comments"), "", false);
    }

    void loadReplies(String reply) {
        // reply is a load-more or Previous src: the part before &ref_reply= is the query, and the
        // part after it is the reply reference. Without that separator, parse[1] throws.
        String[] parse = reply.split("&ref_reply=");
        String query = parse[0];
        String refReply = parse[1];
        // RepliesLoader hands the reply JSON and the reference to injectComments.
        new RepliesLoader(refReply).execute("https://pantip.com/forum/topic/render_replys?" + query);
    }

    /**
     * mobile maps to the telephone image, organization to headphone and smile to id; any other
     * type gives an empty string.
     */
    private static String getMemberIconHtml(String memberType) {
        String imageSource = "";
        switch (memberType) {
            case "mobile":
                imageSource = "telephone";
                break;
            case "organization":
                imageSource = "headphone";
                break;
            case "smile":
                imageSource = "id";
                break;
        }
        return (imageSource.equals("")) ? "" : "<img src=\"file:///android_asset/member_" + imageSource + ".png\" class=\"user_icon\"/>";
    }

    public void setDialogVisible(int visibility) {
        // Does nothing before onClick_options has built the dialog. An open compose panel is
        // closed first.
        if (dialog==null) return;
        if (postCanvas.getVisibility()==View.VISIBLE)
            setBottomBarVisibility(View.GONE);
        if (visibility == View.VISIBLE)
            dialog.show();
        else
            dialog.dismiss();
    }

    private void expressEmotion(String emotion){
        // Dismisses the emotion dialog, which must already exist, then sends the reaction for
        // emotionParams.
        toggleEmotionDialog(View.GONE);
        new EmotionExpressTask().execute(emotion);
    }

    void updateLogMessage(String data) {
        // sqlEscapeString quotes both values. An UPDATE only changes an existing row, so a topic
        // without a log row keeps no draft. Failures show error 034.
        try {
            String dbQuery = "UPDATE log_table SET message = " + DatabaseUtils.sqlEscapeString(data) + " WHERE topic_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(topicId));
            MyApplication.database.execSQL(dbQuery);
        } catch (Exception e) {MyApplication.showError(e, "034"); }
    }

    void renderPage() {
        // The progress bar is hidden even when there is nothing to render yet.
        progressBar.setVisibility(View.GONE);
        if (topicJson == null || webView==null)
            return;
        String data;
        // The base URL makes relative links resolve against pantip.com, while styles and scripts
        // come from the app's assets.
        data = "<!DOCTYPE HTML><html><head><base href=\"http://pantip.com\"/>" +
                "<LINK href=\"file:///android_asset/" + cssMode + ".css\" type=\"text/css\" rel=\"stylesheet\">" +
                "<LINK href=\"file:///android_asset/common.css\" type=\"text/css\" rel=\"stylesheet\">" +
                "<script src=\"file:///android_asset/java/jquery-1.11.1.min.js\"></script>" +
                "<script src=\"file:///android_asset/java/jquery-migrate-1.2.1.min.js\"></script>" +
                "<script src=\"file:///android_asset/java/pantipconnector.js\"></script>";
        // Type 4 adds review.css and the rating scripts; type 2 adds the chart scripts and
        // poll2.js.
        if (topicType.equals("4"))
            data += "<LINK href=\"file:///android_asset/review.css\" type=\"text/css\" rel=\"stylesheet\">" +
                    "<script src=\"file:///android_asset/java/jquery.rating.js\"></script>" +
                    "<script src=\"file:///android_asset/java/jquery.MetaData.js\"></script>";
        if (topicType.equals("2"))
            data += "<script type=\"text/javascript\" src=\"file:///android_asset/java/html5.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/lightboxMedia.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/lastest_jquery_ui.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.barRenderer.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.categoryAxisRenderer.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.pointLabels.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jquery.renderPollResult.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/poll2.js\"></script>\n";
        data += "<script type=\"text/javascript\">$(document).ready(function(){";

        // Before API 21 the body width is set in dp to the smaller screen side in portrait and the
        // larger side in landscape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && MainActivity.launchScreenWidth > 0 && MainActivity.screenHeight > 0) {       // Below API level 21 the body width is set explicitly.
            if (getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                data += "$(\"body\").width(" + MyApplication.pxToDp(MainActivity.getSmallerDimension()) + ");";
            else
                data += "$(\"body\").width(" + MyApplication.pxToDp(MainActivity.getLargerDimension()) + ");";
        }
        // The anchor becomes a JavaScript identifier once each - turns into _, so comment12-3
        // scrolls to comment12_3. An anchor that is not a valid identifier is skipped, while
        // first_reply passes and targets the first_reply div.
        if (!commentAnchor.equals("") && commentAnchor.replace("-", "_").matches("[A-Za-z_$][\\w$]*"))
            data += "scroll_animate_to(" + commentAnchor.replace("-", "_") + ");";
        // show_spoil opens every spoiler when the page is ready and relabels the buttons.
        if (MyApplication.settings.getBoolean("show_spoil", false))
            data += "    $('.spoil-btn').each(function(){" +
                "       $(this).html('[Spoil] คลิกเพื่อดูข้อความที่ซ่อนไว้').toggleClass('spoil_hide').next().toggle(); " +
                "\n       $('.spoil_hide').html('[Spoil] คลิกเพื่อซ่อนข้อความ');" +
                "     }    );"
            ;
        data += "});" + "$(window).load(function(){";
        data += "});";
        // Before API 21 the width is applied again on each orientation change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && MainActivity.launchScreenWidth > 0 && MainActivity.screenHeight > 0) {       // Below API level 21 the body width is set explicitly.
            data +=
                    "window.addEventListener(\"orientationchange\", function() {\n" +
                    "   if(window.orientation == 0){" +
                    "       $(\"body\").width(" + MyApplication.pxToDp(MainActivity.getSmallerDimension()) + ");" +
                    "   }else{" +
                    "       $(\"body\").width(" + MyApplication.pxToDp(MainActivity.getLargerDimension()) + ");" +
                    "   }" +
                    "}, false);";
        }
        // topic_bookmark is JSON-quoted; topic_id is inserted between single quotes as it stands.
        data += "var topic_bookmark = " + JSONObject.quote(getBookmarkLocation(topicId)) + ";" +
            "var topic_id = '" + topicId + "';</script>" +
            "<style type=\"text/css\">" +
            "@font-face {\n" +
            "  font-family: 'MyCustomRunning';\n" +
            "  src: url('file:///system/fonts/DroidSans.ttf')  format('truetype');\n" +
            "}\n" +
            "body{" +
            "   font-family: \"MyCustomRunning\";" +
            "   padding-top: " + MyApplication.pxToDp(toolbarHeight) + "px;" +
            "   padding-left: 0px;" +
            "   padding-right: 0px;" +
            "   font-size: " + MainActivity.getFontSizeText() + "%;" +
            "   background-color: " + backgroundColor + ";" +
            "   color: " + textColor + ";" +
            "}" +
            "</style>" +
            "</head>" +
            "<body>" + bodyHtml;
        // Top and best comments appear only on page 1 in default order, and an active filter shows
        // its header instead. renderComments is called with true here, which adds the best and top
        // header classes and keeps these comments out of the speech text.
        if (currentPage == 1 && sortMode.equals("default")) {
            try {
                if (onlyStarterComments)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_starter_comment) + " --</b> </div><br/>";
                else if (onlyMyComments)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_my_comment) + " --</b> </div><br/>";
                else if (onlyImageComments)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_image_comment) + " --</b> </div><br/>";
                else {
                    if (bestAnswers.length() > 0)
                        data += "<div class=\"comment_type_header\"><b>-- คำตอบที่ได้รับเลือกจากเจ้าของกระทู้ --</b> </div>" + renderComments(bestAnswers, "", true);
                    if (commentsArray.length() > 0)
                        data += "<div class=\"comment_type_header\"><b>-- สุดยอดความคิดเห็น --</b> </div>" + renderComments(commentsArray, "", true);
                }
            }
            catch (Exception e) {
                MyApplication.showError(e, "036");
            }
        }
        // first_reply is the scroll target for that anchor.
        data += "<div id=\"first_reply\"></div>";
        // The placeholder is stored in commentsHtml as well.
        if (commentsHtml.equals(""))
            commentsHtml = "<br/><center>no comment</center>";
        data += commentsHtml;
        String pageNav = "";
        if (topicJson.has("count")) {
            try {
                int count = (int) Math.ceil((double) topicJson.getInt("count") / (double) commentsPerPage);
                if (count > 1) {
                    for (int counter = 1; counter <= count; ++counter) {
                        if (counter > 1)
                            pageNav += "&nbsp;";
                        if (counter == currentPage)
                            pageNav += "<span class=\"page_nav_current page_nav0\"><u>หน้า " + String.valueOf(counter) + "</u></span>";
                        else
                            pageNav += "<a href=\"https://pantip.com/page" + String.valueOf(counter) + "\"><span class=\"page_nav page_nav0\">หน้า " + String.valueOf(counter) + "</span></a>";
                    }
                }
            } catch (Exception e) {
                MyApplication.showError(e, "037");
            }
        }
        // Offline pages show a label instead of the reply button.
        data += "<br/><center>" +
                (isOffline ? "Offline Mode" :
                        (
                         "<a class=\"reply_button\" href=\"/reply?\">&nbsp;<img class=\"keyboard\" src=\"file:///android_asset/" + keyboardIcon + "\"/>&nbsp; ตอบกระทู้ &nbsp;</a>"

                        )
                )
                + "</center>" + "<br /><div id=\"page_nav_string\" style=\"text-align: right;\">" + pageNav + "</div></body></html>";
        // The activity may have been destroyed while the document was being built.
        if (webView==null) return;
        webView.loadDataWithBaseURL("http://pantip.com", data, "text/html", "UTF-8", "");
        // Auto reading starts the same voice-data check as the menu button.
        if (MyApplication.settings.getBoolean("tts_auto_read_display", false)) onClick_tts(null);
        appBar.hasFocus();
        // The bottom bar comes back if it was hidden.
        if (appBar.getVisibility() == View.GONE)
            showBottomBar();
        // The history entry keeps the comment count of the fetched page.
        if (!topicName.equals("") && MyApplication.settings.getBoolean("log_history", true)) {
            try {
                String message =  topicJson.has("count") ? topicJson.getString("count") : "0";
                MyApplication.logTopicHistory(topicId, topicName, message, false);
            }
            catch (Exception e) {MyApplication.showError(e, "038"); }
        }
        // Emoticon groups are loaded while none are loaded.
        if (MainActivity.emoticonGroups.size()==0)
            new MainActivity.EmoticonLoadTask(getApplication()).execute();
    }

	/**
	 * Parses a voter list separated by ", ". Each entry must be a profile link, a non-breaking
	 * space and the emotion text; a matching entry becomes {mid, name, emotion}, and other entries
	 * are dropped. Example: an entry linking /profile/42 with the name A gives mid 42 and name A.
	 */
	JSONArray parseEmotionList(String currentEmotion) {
		JSONArray emotionListJSON = new JSONArray();
		String[] eList = currentEmotion.split(", ");

		for (int i = 0; i < eList.length; i++) {
			Pattern authorPattern = Pattern.compile("<a href=\"/profile/(\\d+)\">(.*?)</a>&nbsp;(.*)", Pattern.DOTALL);
			Matcher m = authorPattern.matcher(eList[i]);
			if (m.find()) {
				JSONObject j = new JSONObject();
				try {
					j.put("mid", m.group(1));
					j.put("name", m.group(2));
					j.put("emotion", m.group(3));
					emotionListJSON.put(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return emotionListJSON;
	}

	void loadTopic()
	{
		// Three paths. The topic page is fetched when a refresh is asked for or none is held. The
		// topic is re-rendered when its story has comment links, because they depend on
		// currentPage. Otherwise only the current comments load.
		if ((this.forceRefresh.booleanValue()) || (this.topicHtml.equals(""))) {
			if (this.topicUrl.equals("")) {
				if (!this.topicId.equals("")) {
					// A missing URL is built from the topic id.
					this.topicUrl = ("https://pantip.com/topic/" + this.topicId);
				}
			}

			// pageType adds /result or /edit for polls.
			new Display.HeaderLoader().execute(this.topicUrl + this.pageType);
		} else if (this.hasCommentLink.booleanValue()) {
			renderTopicPage();
		} else {
			loadCurrentPage();
		}
	}

	void setInputEnabled(boolean enable)
	{
		this.commentEditText.setEnabled(enable);
	}

	void toggleEmotionDialog(final int visibility)
	{
		// The dialog is built on its first show, with the light or dark dialog style. Dismissing
		// it assumes an earlier show created it.
		if (visibility == View.VISIBLE) {
			if (this.emotionDialog == null) {
				AlertDialog.Builder dialogBuilder;
				if (MyApplication.isLightTheme())
				{
					dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogLight));
				}
				else
				{
					dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialog));
				}

				View view = getLayoutInflater().inflate(R.layout.dialog_emotion, null);
				this.emotionDialog = dialogBuilder.create();
				this.emotionDialog.setView(view, 0, 0, 0, 0);
			}
			this.emotionDialog.show();
			return;
		}

		this.emotionDialog.dismiss();
	}

	void setBottomBarVisibility(int status)
	{
		// GONE closes compose: the bottom bar and ads return and the input bar hides. VISIBLE
		// opens compose: the bottom bar and ads hide and the input bar shows.
		this.postCanvas.setVisibility(status);

		if (status == View.GONE) {
			if (this.appBar.getVisibility() == View.GONE) {
				showBottomBar();
			}

			if (this.adsContainer.getVisibility() == View.GONE) {
				this.adsContainer.setVisibility(View.VISIBLE);
			}

			if (this.appBar2.getVisibility() == View.VISIBLE)
				this.appBar2.setVisibility(View.GONE);
		}
		else
		{
			if (this.appBar.getVisibility() == View.VISIBLE) {
				hideBottomBar();
			}

			if (this.adsContainer.getVisibility() == View.VISIBLE) {
				this.adsContainer.setVisibility(View.GONE);
			}

			if (this.appBar2.getVisibility() == View.GONE) {
				this.appBar2.setVisibility(View.VISIBLE);
			}

			// Offer to restore an unsent message saved for this topic
			if (this.commentEditText.getText().toString().equals("")) {
				// With an empty editor, a saved draft from log_table is offered; using it fills
				// the editor, and discarding it clears the draft. A null or empty draft returns
				// early, and finally still closes the cursor.
				Cursor cursor = MyApplication.database.rawQuery("SELECT message FROM log_table WHERE topic_id = ?",
						new String[] { this.topicId });
				try
				{
					String message;
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						message = cursor.getString(0);

						if (message == null) return;
						if (message.equals("")) return;

						if (!isFinishing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("คุณมีข้อความค้างอยู่");
							builder.setMessage(message);
							builder.setCancelable(false);

							builder.setPositiveButton("ใช้ข้อความนี้",
									new SetTextClickListener(this, message));

							builder.setNegativeButton("ลบข้อความนี้ทิ้ง",
									new ClearDraftClickListener(this));

							builder.show();
						}
					}
				}
				finally {
					if (cursor != null)
						cursor.close();
				}
				return;
			}
		}
	}

	private void insertFormatTag(String text) {
		String mess = this.commentEditText.getText().toString();
		// The selection ends are ordered, so a backwards selection works too. Example: abc with b
		// selected and tag b becomes a[b]b[/b]c. With no text selected, an empty pair is inserted
		// at the cursor.
		int start = Math.min(this.commentEditText.getSelectionStart(), this.commentEditText.getSelectionEnd());
		int end = Math.max(this.commentEditText.getSelectionStart(), this.commentEditText.getSelectionEnd());
		String selectedText = mess.substring(start, end);
		this.commentEditText.setText(mess.substring(0, start) + "[" + text + "]" + selectedText + "[/" + text + "]" + mess.substring(end));
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
	{
		// The toolbar follows the scroll until it is fully hidden: its translation is -scrollY
		// clamped to the range -height to 0. Example: a 56 px toolbar moves to -20 at scroll 20
		// and stays at -56 from scroll 56 on.
		float translation = ScrollUtils.getFloat(-scrollY, -this.toolbar.getHeight(), 0.0F);
		ViewPropertyAnimator.animate(this.toolbar).cancel();
		ViewHelper.setTranslationY(this.toolbar, translation);
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState)
	{
		// Scrolling further down than at touch down hides the bar, and scrolling back up shows it;
		// an equal position changes nothing.
		if (MyApplication.preferences.getBoolean("auto_hide_bar", false)) {
			if (this.webView.getCurrentScrollY() > this.lastScrollY && this.appBar.getVisibility() == View.VISIBLE) {
				hideBottomBar();
			} else if (this.webView.getCurrentScrollY() < this.lastScrollY && this.appBar.getVisibility() == View.GONE) {
				showBottomBar();
			}
		}
	}

	void setBackIcon(ImageView backIcon, int mode) {
		// Mode 1 shows the back arrow, and any other mode shows the home icon.
		backIcon.setImageResource(mode == 1 ? R.drawable.arrow_back : R.drawable.home);
	}

	String buildEmotionHtml(JSONArray currentEmotion, String moreLabel)
	{
		// Joins the entries as author spans followed by their emotion text, separated by commas;
		// an entry missing a field is skipped. A non-empty moreLabel adds a suffix. Example: two
		// entries and 5 give the two names followed by (+5 more...).
		String html = "";
		for (int i = 0; i < currentEmotion.length(); i++) {
			try {
				JSONObject eObj = currentEmotion.getJSONObject(i);
				if (i > 0) {
					html = html + ", ";
				}
				html = html + "<span class=\"author\" id=\"" + eObj.getString("mid") + "\">" + eObj.getString("name") + "</span>&nbsp;" + eObj.getString("emotion");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!moreLabel.equals("")) {
			return html + " (+" + moreLabel + " more...)";
		}

		return html;
	}

	public void setBookmarkButtonVisibility(int visibility)
	{
		// Acts only when the visibility changes, so repeated calls do not replay the slide.
		final View v = findViewById(R.id.appbar_bookmark_botton);
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.abc_slide_in_bottom);
				anim.setInterpolator(this, android.R.anim.overshoot_interpolator);
				v.startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.abc_slide_out_bottom);
				anim.setInterpolator(this, android.R.anim.anticipate_interpolator);
				v.startAnimation(anim);
			}
		}
	}

String renderComments(JSONArray t, String link, boolean is_reply) throws JSONException {
    // Renders comment objects to HTML. link is empty for a page's own comments, which then get the
    // display-page window, or it is the parent's reply link for nested replies. is_reply true adds
    // best and top header classes and keeps the comments out of the speech text. Appends to
    // bodyText as a side effect.
    StringBuilder result = new StringBuilder();
    // link used for the reply buttons; keeps its last value across comments
    String replyLink = "";
    int total = t.length();

    for (int i = 0; i < total; i++) {
        JSONObject reply = t.getJSONObject(i);
        JSONObject author = null;

        if (reply.has("user")) {
            author = reply.getJSONObject("user");
        }

        // skip comments by flagged members
        if (author != null && MainActivity.isBlockedMember(author.getString("mid"))) {
            // The replies of a blocked member's comment are skipped as well.
            continue;
        }

        // comment_id is 12 for a comment and 12-3 for reply 3 under it.
        String comment_id = reply.getString("comment_no") + (reply.has("reply_no") ? "-" + reply.getString("reply_no") : "");

        if (link.equals("")) {
            // Keeps the part of the fetched server page that belongs to the display page. Example:
            // at 25 per page with 4 pages per server page, currentPage 6 and serverPage 2 keep
            // indices 25 to 49. At 100 per page the window is 0 to 99.
            if (i < (currentPage - 1 - (serverPage - 1) * pagesPerServerPage) * commentsPerPage || i >= (currentPage - (serverPage - 1) * pagesPerServerPage) * commentsPerPage) {
                continue;
            }
            if (reply.has("ref_reply")) {
                // The reply link carries the reference fields that the reply form needs.
                replyLink = "ref_reply=" + reply.getString("ref_reply") + "&ref_id=" + reply.getString("ref_reply_id") + "&ref_comment=comment" + reply.getInt("comment_no") + "&time=" + reply.getString("created_time");
            }
        } else {
            // Nested replies reuse the parent's link and are not windowed.
            replyLink = link;
        }
        // optional filters; a skipped comment still renders its replies
        if (onlyStarterComments) { //hide regular comments
            if (!reply.has("owner_topic")) {
                result.append(renderReplies(reply, replyLink));
                continue;
            }
        } else if (onlyMyComments) { // show only the signed-in user's comments
            if (author != null && author.has("mid")) {
                if (!author.getString("mid").equals(MyApplication.settings.getString("user_id", ""))) {
                    result.append(renderReplies(reply, replyLink));
                    continue;
                }
            }
        } else if (onlyImageComments) { // show only comments with images
            // Image comments are those whose message contains an f.ptcdn.info URL.
            Pattern pattern = Pattern.compile(".*https://f.ptcdn.info.*");
            Matcher matcher = pattern.matcher(reply.getString("message"));
            if (!matcher.find()) {
                result.append(renderReplies(reply, replyLink));
                continue;
            }
        }

        // owner marks comments by the topic author.
        String comment_class = reply.has("owner_topic") ? "owner" : "replier";

        String additional_header_class = "";
        String additional_header_icon = "";

        // A chosen answer takes precedence over a top score.
        if (reply.has("active_best_answer")) {
            additional_header_class = "best_answer";
            additional_header_icon = "<img class=\"top-best-icon\" src=\"file:///android_asset/choosen_answer.png\" />";
        } else if (reply.has("good_bad_vote") && reply.getJSONObject("good_bad_vote").getString("class_score").equals("top-score")) {
            additional_header_class = "top_answer";
            additional_header_icon = "<img class=\"top-best-icon\" src=\"file:///android_asset/top_answer.png\" />";
        }

        String comment_word = "ความเห็นที่";
        Boolean is_sub_comment = reply.has("reply_no");
        // Sub-comments and comments marked best or top use the short label.
        if (is_sub_comment || additional_header_class.equals("top_answer") || additional_header_class.equals("best_answer")) {
            comment_word = "คห.";
        }

        result.append("<div class=\"").append(commentClass).append(" ").append(comment_class).append(" ");
        if (is_reply) {
            result.append(additional_header_class);
        }
        if (is_sub_comment) {
            result.append(" sub-comment");
        }
        // The element id is commentN or commentN_M, the target used by linkifyComments and by
        // renderPage scrolling.
        result.append("\" id=\"comment").append(reply.getString("comment_no")).append(is_sub_comment ? "_" + reply.getString("reply_no") : "").append("\">");
        result.append("<div class=\"comment_no\">").append(additional_header_icon).append(comment_word).append(" ").append(comment_id);

        if (reply.has("owner_topic")) {
            result.append("<span class=\"owner_text\">จขกท</span>");
        }
        result.append("</div>");

        // Only page comments feed speech. Sub-comments feed it only with tts_read_sub_comment, and
        // their hyphen is spoken as a Thai word.
        if (!is_reply) {
            if (!is_sub_comment) {
                bodyText += "\nความเห็นที่" + comment_id;
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                bodyText += "\nความเห็นย่อยที่" + comment_id.replace("-", "ขีด");
            }
        }

        String comment_reply_id;
        // Top-level comments have _id, and replies use comment_id. reply_id is used only when both
        // it and comment_id exist; otherwise 0 is used.
        if (reply.has("_id")) {
            comment_reply_id = reply.getString("_id");
        } else {
            comment_reply_id = reply.getString("comment_id");
        }
        String comment_rply_id = reply.has("reply_id") && reply.has("comment_id") ? reply.getString("reply_id") : "0";

        result.append("<span class=\"button_container_").append(comment_class).append("\">");
        // The edit icon appears on the user's own comments. Its link carries the cid, the scroll
        // target, the reply id and number, and the comment number.
        if (reply.has("owner_edit_reply") || reply.has("owner_edit_comment")) {
            result.append("<a href=\"https://pantip.com/edit?cid=").append(comment_reply_id).append("&scroll=").append(comment_id).append("&rp_id=").append(comment_rply_id).append("&rp_no=").append(reply.has("reply_no") ? reply.getInt("reply_no") : "0").append("&comment_no=").append(reply.getString("comment_no")).append("\">");
            result.append(editIconHtml);
            result.append("</a>");
        }

        // Each comment runs a bookmark query. The stored bookmark gets the red marker; the others
        // get the add marker that bookmark() toggles.
        if ((getBookmarkLocation(topicId).equals("comment" + comment_id))) {
            result.append("<img id=\"bookmark").append(comment_id).append("\" onclick=\"bookmark(this, 'comment").append(comment_id).append("', '").append(bookmarkOpacity).append("');\" class=\"img-bookmark opacity1\" src=\"file:///android_asset/Bookmark-Red").append(lightTheme ? "-black" : "").append(".png\" />");
        } else {
            result.append("<img id='bookmark").append(comment_id).append("' onclick=\"bookmark(this, 'comment").append(comment_id).append("', '").append(bookmarkOpacity).append("');\" class=\"img-bookmark ").append(bookmarkClass).append("\" src=\"file:///android_asset/Bookmark-Add").append(lightTheme ? "-black" : "").append(".png\" />");
        }
        result.append("</span>");

        // References are linked before image URLs are rewritten.
        String content = linkifyComments(reply.getString("message"));
        if (useCachedImages) {
            content = MainActivity.replaceImageUrls(content);
        }

        //Emotions
        String id = comment_reply_id + (reply.has("reply_no") ? reply.getString("reply_no") : "");
        // id is the comment id plus the reply number. It is the suffix of the emo and vote element
        // ids that EmotionExpressTask and VoteTask update.
        String emoList = "";
        if (MyApplication.settings.getBoolean("layout_show_emotion", true)) {
            // When emotions are shown, a comment without an emotion object throws here.
            JSONObject emotion = reply.getJSONObject("emotion");
            Integer emoCount = emotion.optInt("sum");
            // With a sum of 5 or less, only the latest voters are listed. Above 5, the non-zero
            // counts for each emotion come first, and above 10 the rest are counted. Example: a
            // sum of 14 ends with (+4 more...).
            if (emoCount > 0) {
                if (emoCount > 5) {
                    String emoCountStr = "";
                    int singleEmo;
                    if (emotion.has("like")) {
                        singleEmo = emotion.getJSONObject("like").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ถูกใจ] ";
                    }
                    if (emotion.has("laugh")) {
                        singleEmo = emotion.getJSONObject("laugh").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ขำกลิ้ง] ";
                    }
                    if (emotion.has("love")) {
                        singleEmo = emotion.getJSONObject("love").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " หลงรัก] ";
                    }
                    if (emotion.has("impress")) {
                        singleEmo = emotion.getJSONObject("impress").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ซึ้ง] ";
                    }
                    if (emotion.has("scary")) {
                        singleEmo = emotion.getJSONObject("scary").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " สยอง] ";
                    }
                    if (emotion.has("surprised")) {
                        singleEmo = emotion.getJSONObject("surprised").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ทึ่ง] ";
                    }
                    if (!emoCountStr.equals("")) emoCountStr += " ";
                    emoList = emoCountStr + buildEmotionHtml(reply.getJSONObject("emotion").getJSONArray("latest"), emoCount > 10 ? String.valueOf(emoCount - 10) : "");
                } else {
                    emoList = buildEmotionHtml(reply.getJSONObject("emotion").getJSONArray("latest"), "");
                }
            }
        }
        result.append("<div class=\"display-post-story\">");
        // Status 2 is a removed comment, and the admin's reason replaces the message.
        if (reply.has("status") && reply.getInt("status") == 2) {
            result.append("<div class=\"admin_del2\">ความเห็นนี้ถูกลบเนื่องจาก<br/>** ").append(reply.getString(reply.has("admin_comment_del") ? "admin_comment_del" : "admin_reply_del")).append(" **</div>");
        } else {
            result.append(" ").append(content).append(" ").append(reply.has("last_modified") ? "<div class=\"modified\">แก้ไขข้อความเมื่อ " + reply.getString("last_modified_abbrtitle") + "</div>" : "");
        }
        result.append("</div>");

        // Plain-text content for speech, following the same rules as the label above.
        if (!is_reply) {
            if (!is_sub_comment) {
                bodyText += "\n" + Html.fromHtml(content);
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                bodyText += "\n" + Html.fromHtml(content);
            }
        }

        result.append("<div class=\"emotion ");
        // Empty emotion markup keeps the div hidden until a reaction fills it.
        if (emoList.equals("")) {
            result.append("hidden");
        }
        result.append(" emo").append(id).append("\">").append(emoList).append("</div>");

        JSONObject userMeta = null;
        if (author != null && author.has("user_meta")) {
            userMeta = author.getJSONObject("user_meta");
        }

        String bloggang = "";
        // Blog badge, with the reward image when one is present.
        if (userMeta != null && userMeta.has("bloggang")) {
            JSONObject blog = userMeta.getJSONObject("bloggang");
            bloggang = "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/>";
            if (blog.has("reward")) {
                bloggang = "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/> <img style=\"border: none\" src=\"https://ptcdn.info/bloggang/" + blog.getString("reward") + "\" class=\"user_icon\" /> ";
            }
        }

        String point;
        // A non-zero point shows in orange only when vote data exists.
        if ((reply.getInt("point") != 0) && reply.has("good_bad_vote")) {
            point = "<font color=\"#FF6600\">" + reply.getString("point") + "</font>";
        } else {
            point = "<font color=\"" + textColor + "\">0</font>";
        }

        JSONObject avatar = new JSONObject();
        // An author without an avatar leaves an empty object, so the default image is used.
        try {
            avatar = author.getJSONObject("avatar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String photo_url = "";
        if (avatar.has("large")) {
            photo_url = avatar.getString("large");
        } else if (avatar.has("medium")) {
            photo_url = avatar.getString("medium");
        } else if (avatar.has("small")) {
            photo_url = avatar.getString("small");
        }
        // http becomes https, and relative paths get the site prefix.
        photo_url = photo_url.replace("http://","https://");

        if (photo_url.equals("")) {
            photo_url = "https://pantip.com/images/unknown-avatar-128x128.png";
        } else if (!photo_url.contains("https://") && !photo_url.contains("http://")) {
            photo_url = "https://pantip.com" + photo_url;
        }

        String facebookString = "";
        String facebookUrl = "";
        // The Facebook name and link are optional.
        if (userMeta != null && userMeta.has("facebook")) {
            facebookString = userMeta.getJSONObject("facebook").has("name") ? userMeta.getJSONObject("facebook").getString("name") : "";
            facebookUrl = userMeta.getJSONObject("facebook").has("link") ? userMeta.getJSONObject("facebook").getString("link") : "";
        }

        // User-supplied values are HTML-encoded before they go into attributes and text.
        result.append("<div class=\"table_author\"><img class=\"avatar\" src=\"").append(TextUtils.htmlEncode(MainActivity.getCachedUrl(photo_url, useCachedImages))).append("\" original-url=\"").append(TextUtils.htmlEncode(photo_url)).append("\"/>");
        result.append("<span class=\"profile\" id=\"").append(TextUtils.htmlEncode(author.getString("mid"))).append("\" facebook_url=\"")
                .append(TextUtils.htmlEncode(facebookUrl)).append("\" facebook_name=\"").append(TextUtils.htmlEncode(facebookString)).append("\">");

        result.append("<span id=\"username\">").append(TextUtils.htmlEncode(author.getString("name"))).append("</span> ").append("<img class=\"arrow_indicator\" src=\"file:///android_asset/arrow_down").append(lightTheme ? "_black" : "").append(".png\">");

        if (userMeta != null && userMeta.has("icon")) {
            result.append(getMemberIconHtml(userMeta.getJSONObject("icon").getString("type")));
        }
        result.append(" ");

        if (userMeta != null && userMeta.has("facebook")) {
            result.append("<img src=\"file:///android_asset/facebook.png\" class=\"user_icon\"/>");
        }
        result.append(" ").append(bloggang).append("<br/><span class=\"dateprofile\">").append(formatThaiDate(reply.getString("data_addrtitle"))).append("</span> <span class=\"ipax\">").append(reply.has("data_ip_email") ? "IP:" + reply.getString("data_ip_email") : "").append("</span></span></div>");

        // Speech gets who wrote the answer.
        if (!is_reply) {
            if (!is_sub_comment) {
                if (reply.has("owner_topic")) {
                    bodyText += "\nตอบโดย\nเจ้าของกระทู้";
                } else {
                    bodyText += "\nตอบโดยคุณ\n" + author.getString("name");
                }
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                if (reply.has("owner_topic")) {
                    bodyText += "\nตอบโดย\nเจ้าของกระทู้";
                } else {
                    bodyText += "\nตอบโดยคุณ\n" + author.getString("name");
                }
            }
        }

        // The same two-row button layout as the topic block in renderTopicPage.
        result.append("<div class=\"button_container0\" style=\"display:none;\">");
        result.append("<div class=\"button_container0\">");

        String buttonWidth = "width33";

        result.append("<a class=\"button-item author ").append(buttonWidth).append("\" id=\"").append(TextUtils.htmlEncode(author.getString("mid"))).append("\" facebook_url=\"").append(TextUtils.htmlEncode(facebookUrl)).append("\" facebook_name=\"").append(TextUtils.htmlEncode(facebookString)).append("\"><img class=\"img-button\" src=\"file:///android_asset/profile").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_profile)).append("</a>");
        result.append("<div class=\"vertical-line\"></div>");
        result.append("<a class=\"button-item message_link ").append(buttonWidth).append("\" href=\"/message?mid=").append(TextUtils.htmlEncode(author.getString("mid"))).append("&name=").append(TextUtils.htmlEncode(author.getString("name"))).append("\"><img class=\"img-button\" src=\"file:///android_asset/mail").append(lightTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_message)).append("</a>");
        // The report button appears only when a status exists and is not 2.
        if (reply.has("status") && reply.getInt("status") != 2) {
            result.append("<div class=\"vertical-line\"></div>");
            result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"http://pantip.com/report?topocid=").append(topicId).append("&cmt=").append(URLEncoder.encode(reply.getString("ref_cmt_report"))).append("&cmtno=").append(URLEncoder.encode(reply.getString("ref_cmt_no_report"))).append("\">");
            if (lightTheme) {
                result.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage-black.png\" />");
            } else {
                result.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage.png\" />");
            }
            result.append("&nbsp;").append(getString(R.string.txt_report_topic)).append("</a>");
        }
        if (MyApplication.settings.getBoolean("layout_show_button", false)) {
            result.append("<div class=\"button_space\"></div></div></div>");
        } else {
            result.append("</div><div class=\"button_space\"></div>");
        }
        result.append("<div class=\"button_container0\">");
        // Vote link: comments send rid 0 and vote_type 2, and replies send their reply id and type
        // 3. vote_status is 1 when the user has not voted yet and -1 when they have, and VoteTask
        // later flips the status in this href.
        result.append("<a class=\"button-item ").append(buttonWidth).append("\" id=\"votea").append(comment_reply_id).append(reply.has("reply_no") ? reply.getString("reply_no") : "").append("\" href=\"/vote?ref_comment=comment").append(reply.getString("comment_no")).append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : 0).append("&vote_type=").append(reply.has("_id") ? "2" : "3").append("&vote_status=").append(reply.has("good_bad_vote") ? (reply.getJSONObject("good_bad_vote").getString("good_voted").equals("") ? "1" : "-1") : "").append("&comment_no=").append(reply.getString("comment_no")).append("\">");

        String s;
        // The plus icon is orange when already voted and gray or black otherwise; without vote
        // data it is empty.
        s = reply.has("good_bad_vote") ? reply.getJSONObject("good_bad_vote").getString("good_voted").equals("") ? "plus-" + (lightTheme ? "black" : "gray") + ".png" : "plus-orange.png" : "";

        result.append("<img id=\"voteimg").append(comment_reply_id).append(reply.has("reply_no") ? reply.getString("reply_no") : "").append("\" class=\"img-button\" src=\"file:///android_asset/")
                .append(s).append("\" />").append("<span class=\"vote\" id=\"vote").append(id).append("\">&nbsp;").append(point).append("</span>").append("</a>");

        result.append("<div class=\"vertical-line\"></div>");
        // Emotion link with the comment or reply type and the same id fields.
        result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"/emo?ref_comment=comment").append(reply.getString("comment_no")).append("&type=").append(reply.has("_id") ? "comment" : "reply").append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : "0").append("&comment_no=").append(reply.getString("comment_no"))
                .append("\">").append(smileButtonHtml).append("&nbsp;").append(getString(R.string.txt_emotion)).append("</a>");
        // The reply button appears only when a reply link is known.
        if (!replyLink.equals("")) {
            result.append("<div class=\"vertical-line\"></div>");
            result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"/reply?").append(replyLink).append("&type=").append(reply.has("_id") ? "comment" : "reply").append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : "0").append("\">").append(replyButtonHtml).append(" &nbsp").append(getString(R.string.txt_reply)).append("</a>");
        }
        result.append("</div>");
        if (!MyApplication.settings.getBoolean("layout_show_button", false)) {
            result.append("</div>");
        }
        result.append("</div>");
        // Replies follow the comment's own block.
        result.append(renderReplies(reply, replyLink));
    }
    return result.toString();
}
    /**
     * Shows HTML5 video full screen in a black container on the decor view.
     */
    private class ChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onHideCustomView()
        {
            // Removes the video, hides the container and tells the WebView through the callback.
            if (customView != null) {
                customView.setVisibility(View.GONE);
                customViewContainer.removeView(customView);
                customView = null;
                customViewContainer.setVisibility(View.GONE);
                customViewCallback.onCustomViewHidden();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second full-screen request while one is showing is refused at once.
            if(customView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            // With no view there is nothing to show full screen, and a toast says so.
            if(view == null)
            {
                MyApplication.showShortToast("ไม่สามารถดูเต็มหน้าจอได้");
                return;
            }

            // A black MATCH_PARENT container is added to the decor view, which is cast to
            // FrameLayout.
            customViewContainer = new FrameLayout(Display.this);
            customViewContainer.setLayoutParams(fullscreenParams);
            customViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(fullscreenParams);
            customViewContainer.addView(view);
            ((FrameLayout)getWindow().getDecorView()).addView(customViewContainer, fullscreenParams);
            customView = view;
            customViewCallback = callback;
            super.onShowCustomView(view,callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            // Return true to stop webview raising dialog of message source
            return false;
        }
    }

    /**
     * Syncs a bookmark with the server's pin_it endpoint; params[0] holds mark, topic_id and del=N
     * or del=Y. The constructor shows the progress bar, so the task is built on the UI thread.
     */
    private class BookmarkSyncTask extends AsyncTask<String, String, String> {
        Context context;

        public BookmarkSyncTask(Context context) {
            this.context = context;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String result = MainActivity.postData("https://pantip.com/forum/topic/pin_it", params[0]);

                // An empty reply is reported as a connection failure.
                if (result.equals("")) {
                    publishProgress("Connection failed");
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();

                String exception = (e.getMessage() != null) ? e.getMessage() : "Connection failed";
                publishProgress(exception);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E008" + progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // An empty result was already reported; success and failure each show a toast.
            if(result.equals("")) {
            } else {
                try {
                    JSONObject data = new JSONObject(result);
                    if (data.has("status") && data.getString("status").equals("success")) {
                        Toast.makeText(context, "Sync bookmark success", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Sync bookmark failed", Toast.LENGTH_SHORT).show();
                        MainActivity.adsRemoved = true;
                    }
                } catch (Exception e) {
                    MyApplication.showError(e, "049");
                }
            }
        }

    }

    // Inner classes
    class CacheDownloadTask extends AsyncTask<String, String, String>
    {
        /**
         * Downloads a topic snapshot from the offline cache server. With an empty date it fetches
         * the list of dated snapshots; with a date it downloads that snapshot into
         * MainActivity.offlineDir/<topic id>.
         */
        String cacheId = "", date = "";
        ProgressBar progressBar;
        AlertDialog dialog;
        boolean topicUnavailable;
        final Display display = Display.this;
        /**
         * The positive button stays disabled while the task runs.
         */
        CacheDownloadTask(AlertDialog d, String tid, String date, boolean topicUnavailable, ProgressBar progressBar)
        {
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            dialog = d;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            cacheId = tid;
            this.date = date;
            this.topicUnavailable = topicUnavailable;
        }
        @Override
        protected String doInBackground(String... params) {
            try
            {
                String topicMeta;
                if(!date.equals("")) //Download a topic
                {
                    topicMeta = MainActivity.fetchUrl("http://www.offline-cache.example/pantip/cache.php?topic_id=" + cacheId + "&date=" + date);

                    // The page loop count is the returned number less four.
                    int pageCount = Integer.parseInt(topicMeta.replace("\n", ""));
                    pageCount -= 4;

                    String baseUrl = "http://www.offline-cache.example/pantip/offline/" + cacheId + "/" + date + "/";

                    publishProgress("Downloading topic");
                    // Writes topic.dat, topic_name.dat and one numbered .dat file per page. A
                    // failed write stops the task with a toast and an empty result.
                    if (!MainActivity.writeTextFile(MainActivity.offlineDir + "/" + cacheId, "topic.dat", MainActivity.fetchUrl(baseUrl + "topic.dat")))
                    {
                        publishProgress("Can't save file, please check SDCARD");
                        return "";
                    }
                    if (!MainActivity.writeTextFile(MainActivity.offlineDir + "/" + cacheId, "topic_name.dat", topicName))
                    {
                        publishProgress("Can't save file, please check SDCARD");
                        return "";
                    }

                    String maximumPageString = String.valueOf(pageCount);
                    String currentPageString;

                    for(int i=1; i<=pageCount; ++i)
                    {
                        currentPageString = String.valueOf(i);
                        publishProgress("Downloading page " + currentPageString + " of " + maximumPageString);

                        if (!MainActivity.writeTextFile(MainActivity.offlineDir + "/" + cacheId, currentPageString + ".dat", MainActivity.fetchUrl(baseUrl + currentPageString + ".dat")))
                        {
                            publishProgress("Can't save file, please check SDCARD");
                            return "";
                        }
                    }

                    // save_completed tells onPostExecute to offer opening the saved topic.
                    topicMeta = "save_completed";
                }
                else //Get dated list
                {
                    topicMeta = MainActivity.fetchUrl("http://www.offline-cache.example/pantip/cache.php?topic_id=" + cacheId);
                }

                return topicMeta;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Any exception ends as Error.
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            progressBar.setVisibility(View.GONE);
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setEnabled(true);
            result = result.replace("\n", "");

            // An empty result or 0 means nothing is cached, which the last branch handles.
            if(!result.equals("") && !result.equals("0"))
            {
                // Dated list: entries are split on semicolons, . and .. are skipped, and each
                // yyyyMMddHHmmss entry becomes a radio button labeled yyyy-MM-dd HH:mm:ss with the
                // raw entry as its tag. An entry too short to cut gets a fixed label.
                if(date.equals("") && !result.equals("Error")) //Display dated list
                {
                    ((TextView)dialog.findViewById(R.id.details)).setText(R.string.txt_select_date_time);
                    RadioGroup cacheList = dialog.findViewById(R.id.radio_group_cache);

                    RadioButton button;
                    String buttonText;
                    for(String dateSource : result.split(";"))
                    {
                        if(dateSource.equals(".") || dateSource.equals(".."))
                            continue;
                        
                        button = new RadioButton(Display.this);
                        button.setTag(dateSource);

                        try
                        {
                            buttonText = dateSource.substring(0, 4) + "-";
                            buttonText += dateSource.substring(4, 6) + "-";
                            buttonText += dateSource.substring(6, 8) + " ";

                            buttonText += dateSource.substring(8, 10) + ":";
                            buttonText += dateSource.substring(10, 12) + ":";
                            buttonText += dateSource.substring(12, 14);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            buttonText = "00000000000000";
                        }
                        button.setText(buttonText);
                        cacheList.addView(button);
                    }

                    // The download button now starts the chosen snapshot.
                    positiveButton.setOnClickListener(new CacheDownloadClickListener(this));
                }
                else
                {
                    // After a save, the user can open the topic now or cancel.
                    if(result.equals("save_completed")) //Display "open now" dialog
                    {
                        if(!isFinishing())
                        {
                            AlertDialog.Builder b = new AlertDialog.Builder(Display.this);
                            b.setMessage("ระทู้ได้ถูกบันทึกใน SDCARD แล้ว คุณสามารถเปิดระทู้ได้ใน \"ออฟไลน์\" ซึ่งเข้าจากแท็ป \"อื่นๆ\" ในหน้าแรกของแอป");
                            b.setCancelable(false);
                            b.setPositiveButton(R.string.txt_open_now, new OpenTopicClickListener(this));
                            b.setNegativeButton(getString(R.string.txt_cancel), new DismissCacheDialogListener(this));
                            b.show();
                        }
                        dialog.dismiss();
                    }
                    else
                    {
                        // Error or any other reply shows a toast.
                        MyApplication.showShortToast("เกิดข้อผิดพลาด");
                    }
                }
            }
            else //Google cache
            {
                ((TextView)dialog.findViewById(R.id.details)).setText(R.string.txt_cache_not_found);
                // With nothing cached, the button switches to the Google cache listener.
                positiveButton.setText(getString(R.string.txt_try_google_cache));
                positiveButton.setOnClickListener(new GoogleCacheClickListener(this));
                negativeButton.setOnClickListener(new DisplayDismissClickListener(this));
            }
        }

    }

    /**
     * Adds the topic to favorites or removes it; params[0] is the action, and push adds.
     */
    class BookmarkToggleTask extends AsyncTask<String, String, String> {
        String action;
        Activity activity;
        SwitchCompat switchInstance;

        BookmarkToggleTask(Activity activity, SwitchCompat switchInstance) {
            this.activity = activity;
            this.switchInstance = switchInstance;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                action = params[0];
                String result = MainActivity.postData("https://pantip.com/forum/topic/bookmarks", "tid=" + topicId + "&ac=" + action);

                if (result.equals("")) {
                    publishProgress("Connection failed");
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();

                String exception = (e.getMessage() != null) ? e.getMessage() : "Connection failed";

                publishProgress(exception);
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E007" + progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // The root is disabled during the request to block other touches.
            progressBar.setVisibility(View.VISIBLE);
            displayRoot.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // A failed request flips the switch back, and the switch becomes clickable again in
            // either case.
            if(result.equals("")) {
                switchInstance.setChecked(!switchInstance.isChecked());
                switchInstance.setClickable(true);
            } else {
                switchInstance.setClickable(true);
                try {
                    JSONObject data = new JSONObject(result);
                    // bookmarked follows a successful change.
                    if (data.getString("status").equals("success")) {
                        if (action.equals("push")) {
                            MyApplication.showShortToast(getString(R.string.txt_added_to_favourite));
                            bookmarked = true;
                        } else {
                            MyApplication.showShortToast(getString(R.string.txt_removed_from_favourite));
                            bookmarked = false;
                        }
                    } else {
                        MyApplication.showShortToast(getString(R.string.txt_failed));
                    }
                } catch (Exception e) {
                    MyApplication.showError(e, "048");
                }
            }
            displayRoot.setEnabled(true);
        }

    }


    /**
     * Renders a comment's sub-comments. Without a filter, it adds a Previous link, wraps the
     * replies in a reply_container and adds a More link. The wrapper is collapsed behind a show
     * button unless auto_expand_subcomment is on. The anchored comment is never wrapped, so its
     * replies stay open and the scroll target is visible. With a filter, only the replies
     * themselves are rendered.
     */
    private String renderReplies(JSONObject data, String ref) throws JSONException {
        String result = "";

        if (data.has("reply_count") && data.getInt("reply_count") > 0) {
            int curBlock = 0;
            if (!onlyStarterComments && !onlyImageComments && !onlyMyComments) {
                // The comment id is _id, or comment_id when _id is 0.
                result += buildPreviousCommentsLink(data.getInt("reply_count"), data.getInt("first_reply"), (data.getInt("_id") == 0) ? data.getInt("comment_id") : data.getInt("_id"), ref);
                Matcher m = Pattern.compile("comment(\\d+).*").matcher(commentAnchor);
                if (m.find())
                    curBlock = Integer.parseInt(m.group(1));

                // Example: anchor comment40-2 leaves comment 40 unwrapped, while comment 41 is
                // collapsed. A comment_no of 0 is never wrapped.
                if (curBlock != data.getInt("comment_no") && data.getInt("comment_no") != 0) {
                    if (!MyApplication.settings.getBoolean("auto_expand_subcomment", false))
                        result += "<div class=\"show_reply_btn " + commentClass + " replier sub-comment\">แสดงความเห็นย่อย (" + data.getString("reply_count") + ")</div>";
                    result += "<div class=\"reply_container\" ";
                    if (!MyApplication.settings.getBoolean("auto_expand_subcomment", false))
                        result += "style=\"display: none\"";
                    result += ">";
                }
            }

            // Replies carry ref, so renderComments does not window them.
            if (data.has("replies"))
                result += renderComments(data.getJSONArray("replies"), ref, false);
            if (!onlyStarterComments && !onlyImageComments && !onlyMyComments) {
                result += renderLoadMore(data.getInt("reply_count"), data.getInt("last_reply"), (data.getInt("_id") == 0) ? data.getInt("comment_id") : data.getInt("_id"), ref);

                if (curBlock != data.getInt("comment_no") && data.getInt("comment_no") != 0)
                    result += "</div>";
            }
        }

        return result;
    }

    /**
     * Adds the More button while fewer replies are loaded than exist. Example: 30 replies with
     * last 10 give More (20) and id more-btn-<comment id>, with a src that loadReplies can split.
     */
    private String renderLoadMore(int replyCount, int lastId, int commentId, String ref) throws JSONException {
        String result = "";
        if (lastId < replyCount) //If user haven't got all comments
            result += "<div class=\"" + commentClass + " replier sub-comment load_more\" src=\"last=" + String.valueOf(lastId) + "&cid=" + String.valueOf(commentId) +
                    "&c=" + String.valueOf(replyCount) + "&ac=n&o=" + topicJson.getJSONObject("paging").getInt("author_mid") + "&ref_reply=" + ref
                    + "\" id=\"more-btn-" + String.valueOf(commentId) + "\">More (" + String.valueOf(replyCount - lastId) + ") ... "
                    + "</div>";

        return result;
    }

    void loadCommentPage(String params, int page) {
        // Offline, the page file is cached, parsed and rendered at once.
        if (isOffline) {
            try {
                String comments = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/" + String.valueOf(page) + ".dat");
                pageCache.put(String.valueOf(page), new JSONObject(comments));
                parseTopicData(comments);
                renderPage();
            } catch(Exception e) {
                MyApplication.showError(e, "040");
            }
        } else {
            // Online, render_comments is called with the anchor or page param, the topic type, a
            // fixed time value and a unique _ value against caching; page and expand are added
            // after page 1.
            String url = "https://pantip.com/forum/topic/render_comments" +
                    "?tid=" + topicId +
                    "&param=" + params +
                    "&type=" + topicType +
                    "&time=0.11323687876574695" +
                    "&_=" + MainActivity.generateUniqueId() +
                    ((page > 1) ? "&page=" + String.valueOf(page) : "") +
                    ((page > 1) ? "&expand=1" : "");

            // PageLoader stores the result under serverPage when it arrives.
            PageLoader loader = new PageLoader(getApplication());
            loader.execute(url);
        }
    }

    void injectComments(String jsonComments, String ref) throws JSONException {
        // Timestamp objects of the form {"sec":N,"usec":0} become the plain number N.
        jsonComments = jsonComments.replaceAll("\\{\"sec\":(\\d+),\"usec\":0\\}", "$1");
        JSONObject result = new JSONObject(jsonComments);
        JSONObject comChild = null;
        String html = "";

        // Adds the Previous link, the replies, then the More link, in page order.
        if (result.has("lprev")) {
            comChild = result.getJSONObject("lprev");
            html += buildPreviousCommentsLink(comChild.getInt("reply_count"), comChild.getInt("first_id"), comChild.getInt("comment_id"), ref);
        }

        if (result.has("replies"))
            html += renderComments(result.getJSONArray("replies"), ref, false);

        if (result.has("lnext")) {
            comChild = result.getJSONObject("lnext");
            html += renderLoadMore(comChild.getInt("reply_count"), comChild.getInt("last_id"), comChild.getInt("comment_id"), ref);
        }

        // Escapes the markup for a single-quoted JavaScript string. Backslashes go first so the
        // added escapes are not doubled, and line breaks are removed.
        html = html.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "");
        // Without lnext, the Previous button is replaced, which needs lprev; otherwise the More
        // button is replaced.
        if (!result.has("lnext")) {
            comChild = result.getJSONObject("lprev");
            webView.loadUrl(String.format("javascript:inject('prev-btn-%s', '%s');", comChild.getInt("comment_id"), html));
        } else {
            comChild = result.getJSONObject("lnext");
            webView.loadUrl("javascript:inject('more-btn-" + comChild.getInt("comment_id") + "', '" + html + "');");
        }
    }

    /**
     * Builds the dialog that offers a cached copy of the topic.
     */
    private void showCacheDialog(boolean topicUnavailable, String errorTitle) {
        if(isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View container = getLayoutInflater().inflate(R.layout.dialog_cache, null);
        builder.setView(container);
        // The null positive listener leaves the button to be wired later. DialogShowTaskListener
        // runs once the dialog is shown, when its buttons exist.
        builder.setPositiveButton(getString(R.string.txt_download), null);
        builder.setNegativeButton(getString(R.string.txt_cancel), new DismissDialogListener2(this));

        AlertDialog dialog = builder.create();
        ProgressBar progressBar = container.findViewById(R.id.progress);
        dialog.setOnShowListener(new DialogShowTaskListener(this, dialog, topicUnavailable, progressBar));
        dialog.show();

        // For an unavailable topic, the error text is shown.
        if(topicUnavailable) {
            TextView errorTextView = container.findViewById(R.id.is_deleted);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorTitle);
        }
    }

    /**
     * Returns the stored bookmark for a topic, or an empty string when there is none or it does
     * not start with comment. It is static and runs a query on every call, which happens many
     * times per render.
     */
    static String getBookmarkLocation(String topicId) {
        final String data = "SELECT bookmark_location FROM bookmark_table WHERE topic_id = ?";
        String result;

        Cursor c = MyApplication.database.rawQuery(data, new String[]{String.valueOf(topicId)});

        try {
            if(c.getCount() == 0) {
                return "";
            } else {
                c.moveToFirst();
                result = c.getString(0);
                if(!result.matches("^comment.*")) {
                    result = "";
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    void saveBookmark(Context context, String id, String topicName, String cmtId) {
        // Any empty argument does nothing; a location that does not start with comment is refused
        // with a toast.
        if (id.equals("") || topicName.equals("") || cmtId.equals("")) {
            return;
        }

        if (!cmtId.matches("^comment.*")) {
            Toast.makeText(context, "Invalid bookmark", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stores the topic id, the title and the location, then syncs when logged in.
        String query = "INSERT OR REPLACE INTO bookmark_table (topic_id, title, bookmark_location) VALUES (?, ?, ?)";

        MyApplication.database.execSQL(query, new Object[]{id, topicName, cmtId});

        if (MyApplication.settings.getBoolean("is_login", false)) {
            new BookmarkSyncTask(context).execute("mark=" + cmtId + "&topic_id=" + id + "&del=N");
        }
    }

    void deleteBookmark(Context context, String id, String cmtId) {
        if (id.equals("")) {
            return;
        }

        // Removes the topic's bookmark rows and syncs the removal.
        MyApplication.database.execSQL("DELETE FROM bookmark_table WHERE topic_id = ?", new Object[]{id});

        if (MyApplication.settings.getBoolean("is_login", false)) {
            new BookmarkSyncTask(context).execute("mark=" + cmtId + "&topic_id=" + id + "&del=Y");
        }
    }

	
	/**
	 * Second step of posting: it receives the rendered text from PreviewCommentTask and saves it.
	 * The save goes to save_reply when replyToComment is set and to save_comment otherwise.
	 */
	class PostCommentTask extends AsyncTask<String, String, String> {
		/**
		 * message is the display text returned by the preview; body is the encoded raw text.
		 */
		String message;
		String body;
		final Display display = Display.this;
		  
	    PostCommentTask(String message, String body) {
	    	this.message = message;
	    	this.body = body;
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	// body arrives already URL-encoded from PreviewCommentTask, so only message is
	        	// encoded here. When replyToComment is set, replyRef is put in front of the form
	        	// fields.
	        	final String postBody = (replyToComment ? replyRef : "") + "msg%5Braw%5D=" + body + "&msg%5Bdisp%5D=" + URLEncoder.encode(message) + "&type=" + topicType + "&topic_id=" + topicId;
	        	// Posts to save_reply or to save_comment.
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/save_" + (replyToComment ? "reply" : "comment"), postBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E006" + values[0]);
	    }
	    
	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	    	// Input is enabled again once the save ends.
	    	setInputEnabled(true);
	        if (result.equals("")) return;
	        try {
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("status") && json.getString("status").equals("success")) {
					// On success, an expanded panel shrinks, compose closes, the editor and draft
					// clear, and the topic reloads at the new comment number with its server page
					// removed from pageCache.
					if (inputPanel.getLayoutParams().height == MyApplication.inputPanelExpandedHeight) inputPanel.getLayoutParams().height = MyApplication.inputPanelDefaultHeight;
		        	setBottomBarVisibility(View.GONE);
		        	commentEditText.setText("");
		        	updateLogMessage("");
		        	commentsHtml = "";
		        	replyToComment = false;
		        	setCommentAnchor("comment" + json.getString("comment_no"));
		        	pageCache.remove(String.valueOf(serverPage));
		        	loadTopic();
		        	// An auto_follow_topic2 value above 0 follows the topic with that follow type.
		        	if (MyApplication.settings.getInt("auto_follow_topic2", 0) > 0) {
						new FollowTopicTask(MyApplication.settings.getInt("auto_follow_topic2", 0)).execute();
		        	}
		        } else if (json.has("error") && json.has("error_message")) {
		        	// A server error opens a dialog with an SMS registration button.
		        	final String msg = json.getString("error_message");
		        	if (msg.contains("")) {
				    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(Display.this);
				    	alertDialog.setMessage(Html.fromHtml(msg).toString());
		        		alertDialog.setNeutralButton("\u0e2a\u0e21\u0e31\u0e04\u0e23 SMS", new ShowRegisterClickListener(this));
		        		alertDialog.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        			}
		        		});
		        		alertDialog.show();
		        	} else MainActivity.showAlertDialog("ERROR", Html.fromHtml(msg).toString(), Display.this);	
		        } else if (json.has("reload")) {
					// A reload request only shows a toast.
					Toast.makeText(getApplication(), getString(R.string.txt_force_reload_post), Toast.LENGTH_SHORT).show();
	        	}
	        	else Toast.makeText(getApplication(), "Unknown error", Toast.LENGTH_SHORT).show();

	        } catch (Exception e) {
	        	MyApplication.showError(e, "047");
	        }
	    }
	}
	
	/**
	 * Follows or unfollows the topic. followType 0 calls the unfollow endpoint; any other value
	 * goes to set_follow as follow_type.
	 */
	class FollowTopicTask extends AsyncTask<String, String, String> {
		
		int followType;
		  
	    FollowTopicTask(int followType) {
	    	this.followType = followType;
	    }
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	String result;
	        	if (followType == 0) result = MainActivity.postData("https://pantip.com/notifications/notifications/unfollow_topic?time=0.8682667593254201", "topic_id=" + topicId);
	        	else result = MainActivity.postData("https://pantip.com/forum/topic/set_follow", "follow_type=" + followType + "&c_no=0&topic_id=" + topicId);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E006" + values[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// A followed topic goes into notification_table with its comment count as both the seen
	    	// and the latest count, for the alarm and push to compare against; unfollowing removes it.
	    	if (!result.contains("\"success\"")) return;
	    	// Example: count 42 gives the row (id, name, 42, 42). Without topicJson the count is
	    	// 0.
	    	int count = topicJson == null ? 0 : topicJson.optInt("count");
	    	if (followType == 0) MyApplication.unfollowTopic(topicId, Display.this);
	    	else MyApplication.database.execSQL("INSERT OR REPLACE INTO notification_table (topic_id, title, count1, count2) VALUES (?, ?, ?, ?)",
	    			new Object[]{topicId, topicName, count, count});
	    }
	}
	
	/**
	 * First step of posting: asks the server to render the editor text.
	 */
	private class PreviewCommentTask extends AsyncTask<String, String, String> {
		String postBody;
	    Activity activity;
	    String encodedText;
	    
	    PreviewCommentTask(Activity activity) {
	    	this.activity = activity;
	    }
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/preview_comment", postBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("P001 " + values[0]);
	    }
	    
	    protected void onPreExecute() {
	    	final String rawText = String.valueOf(commentEditText.getText());
	    	// The signature follows two newlines even when it is empty. The whole text is
	    	// URL-encoded once here, and PostCommentTask reuses it.
	    	encodedText = URLEncoder.encode(rawText + "\n\n" + MyApplication.settings.getString("signature", ""));
        	postBody = "msg%5Braw%5D=" + encodedText;
	    }

	    protected void onPostExecute(String result) {
	        if (result.equals("")) return;
	        try {
	        	// A reply of [] means the preview failed.
	        	if (!result.equals("[]")) {
		        	JSONObject json = new JSONObject(result);
		        	// Input stays disabled while the comment is being saved
		        	new PostCommentTask(json.getString("disp"), encodedText).execute();
		        	return;
	        	} else Toast.makeText(getApplication(), "\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14", Toast.LENGTH_LONG).show();
	        } catch (Exception e) {
	        	MyApplication.showError(e, "046");
	        }
	        // Reached after a failure; input is enabled again.
	        setInputEnabled(true);
	    }

	}

	/**
	 * Loads an existing comment or reply into the editor for editing. editReplyId, editReplyNo,
	 * editCommentId and commentNo must be set before execute.
	 */
	class LoadCommentInfoTask extends AsyncTask<String, String, String> {
		String requestBody;
	    Activity activity;

	    LoadCommentInfoTask(Activity activity) {
	    	this.activity = activity;
	    	progressBar.setVisibility(View.VISIBLE);
	    }

	    protected String doInBackground(String... urls) {
	        try {
	        	// editReplyId "0" marks a top-level comment. Any other value targets a reply.
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/get_" + (editReplyId.equals("0") ? "comment" : "reply") + "_info", requestBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
    	    // Progress text reuses the shared toast.
    	    MyApplication.shortToast.setText(values[0]);
			MyApplication.shortToast.show();
	    }

	    @Override
	    protected void onPreExecute() {
	    	setInputEnabled(false);
        	// %% produces a literal percent, so %%5B becomes %5B, and %1$s repeats the type.
        	// Example: with editReplyId "0" and editReplyNo "0" the body has type_edit=comment and
        	// url=%2Fforum%2Ftopic%2Fget_comment_info, with no rp_id or rp_no. cid is taken from
        	// editCommentId.
        	requestBody = String.format("type_edit=%1$s&sendEdit%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_preview_and_update&preview%%5Bpreview_tmpl%%5D=%%23edit-%1$s-preview-tmpl&preview%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_preview&preview%%5BsendEditPreviewing%%5D%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_update&topic_id=%2$s&redirect_no=%3$s&cid=%4$s%5$s%6$s&url=%%2Fforum%%2Ftopic%%2Fget_%1$s_info", 
        			editReplyId.equals("0") ? "comment" : "reply", topicId, commentNo, editCommentId, editReplyId.equals("0") ? "" : ("&rp_id=" + editReplyId), !editReplyNo.equals("0") ? ("&rp_no=" + editReplyNo) : "");
	    }

	    /**
	     * Error fields are shown as toasts. An item with raw_message fills the editor, relabels
	     * the post button for editing, sets editing and opens compose.
	     */
	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	    	setInputEnabled(true);
	        if (result.equals("")) return;
	    	try {
	            TextView appbar2PostText = findViewById(R.id.appbar2_post_text);
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("error_msg")) Toast.makeText(getApplication(), json.getString("error_msg"), Toast.LENGTH_LONG).show();
	        	else if (json.has("error_message")) Toast.makeText(getApplication(), json.getString("error_message"), Toast.LENGTH_LONG).show();
	        	else if (json.has("item")) {
	        		json = json.getJSONObject("item");
	        		if (json.has("raw_message")) {
	        			commentEditText.setText(json.getString("raw_message"));
	        			appbar2PostText.setText(getString(R.string.txt_edit_submit));
	        			editing = true;
	        			editLabel.setText(getString(R.string.txt_edit_comment) + " " + commentNo);
	        			setBottomBarVisibility(View.VISIBLE);
	        		} else Toast.makeText(getApplication(), "\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14 E0441", Toast.LENGTH_LONG).show();
	        	}
	        } catch (Exception e) {
	        	MyApplication.showError(e, "044");
	        }
	    }
	}

	/**
	 * Sends the edited text to the comment or reply edit endpoint, which previews and updates in
	 * one call.
	 */
	private class EditPreviewTask extends AsyncTask<String, String, String> {
		String requestBody;
	    Activity activity;

	    EditPreviewTask(Activity activity) {
	    	this.activity = activity;
	    	progressBar.setVisibility(View.VISIBLE);
	    }

	    protected String doInBackground(String... urls) {
	        try {
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/edit_" + (editReplyId.equals("0") ? "comment" : "reply") + "_preview_and_update", requestBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }

	    protected void onPreExecute() {
	    	setInputEnabled(false);
	    	final String rawText = String.valueOf(commentEditText.getText());
        	// rp_id is sent only for replies, and rp_no only when it is not 0.
        	requestBody = "raw=" + URLEncoder.encode(rawText) +
        		"&cid=" + editCommentId + (editReplyId.equals("0") ? "" : ("&rp_id=" + editReplyId)) + (!editReplyNo.equals("0") ? ("&rp_no=" + editReplyNo) : "") + 
        		"&topic_id=" + topicId + "&comment_no=" + editCommentNo;
	    }

	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	    	setInputEnabled(true);
	        if (result.equals("")) return;
	        try {
	        	// For any parsed reply, including a failure, compose closes and the editor and
	        	// draft clear.
	        	setBottomBarVisibility(View.GONE);
	        	editing = false;
	        	// The response may start with an HTML preview before the JSON object
	        	result = result.replace("\n", "").replace("\r", "").replaceAll("^<div .*</div>\\{", "{");
	        	// Example: a div preview followed by {"success":1} parses as {"success":1}.
	        	JSONObject json = new JSONObject(result);
	        	commentEditText.setText("");
	        	updateLogMessage("");
	        	if (json.has("success")) {
					if (inputPanel.getLayoutParams().height == MyApplication.inputPanelExpandedHeight) inputPanel.getLayoutParams().height = MyApplication.inputPanelDefaultHeight;
		        	commentsHtml = "";
		        	replyToComment = false;
		        	// The anchor is set directly, not through setCommentAnchor, so currentPage
		        	// stays the same and the current page reloads.
		        	commentAnchor = "comment" + commentNo;
		        	pageCache.remove(String.valueOf(serverPage));
		        	loadTopic();
	        	}
	        	else {
		        	if (json.has("error_msg")) {
		        		Toast.makeText(getApplication(), json.getString("error_msg"), Toast.LENGTH_LONG).show();
		        	}
		        	if (json.has("error_message")) {
		        		Toast.makeText(getApplication(), json.getString("error_message"), Toast.LENGTH_LONG).show();
		        	}
	        	}
	        } catch (Exception e) {
	        	MyApplication.showError(e, "045");
	        }
	    }
	
	}

	/**
	 * Votes for a topic, a comment or a reply. urls[0] is the request body and is kept to find
	 * which element to update.
	 */
	class VoteTask extends AsyncTask<String, String, String> {
		
	    VoteTask() {
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	    
	    String voteRequest = "";
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	voteRequest = urls[0];
	        	String result = MainActivity.postData("https://pantip.com/vote1/cal_like?t=" + MainActivity.generateUniqueId(), urls[0]);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E005" + values[0]);
	    }
	    
	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	        if (result.equals("")) return;
	    	String commentNo = "";
	        try {
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("error")) {
					String msg = Html.fromHtml(json.getString("error_message")).toString();
					// An error containing a specific Thai phrase offers an account switch; any
					// other error shows as an alert.
					if (msg.contains("\u0e0a\u0e37\u0e48\u0e2d\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e33\u0e01\u0e32\u0e23\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e15\u0e31\u0e27\u0e15\u0e19")) {
						MyApplication.showSwitchAccountDialog(Display.this, msg + "\n\n\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19 account \u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48");
					}
					else MainActivity.showAlertDialog("Error", msg, Display.this);
	        	}
	        	else if (json.getBoolean("vote_success")) {
	        		// Work out which element id the vote belongs to: reply, comment or topic
	        		Matcher matcher = Pattern.compile(".*cid=(\\d+).*").matcher(voteRequest);
	        		// Element suffix: cid plus rp_no for a reply, comment_id for a comment,
	        		// topic_id for the topic. Example: cid=555 and rp_no=3 give 5553, the id
	        		// renderComments built. A cid without rp_no leaves the suffix empty.
	        		if (matcher.find()) {
		        		Matcher matcher2 = Pattern.compile(".*rp_no=(\\d+).*").matcher(voteRequest);
		        		if (matcher2.find()) commentNo = matcher.group(1) + matcher2.group(1);
	        		} else {
	        			matcher = Pattern.compile(".*comment_id=(\\d+).*").matcher(voteRequest);
		        		if (matcher.find()) {
		        			commentNo = matcher.group(1);
		        		} else {
		        			matcher = Pattern.compile(".*topic_id=(\\d+).*").matcher(voteRequest);
			        		if (matcher.find()) commentNo = matcher.group(1);
			        		// Topic votes update hasVoted and force the topic page to be fetched
			        		// on the next load.
			        		if (json.getInt("active") == 1) hasVoted = true;
		        			else hasVoted = false;
			        		forceRefresh = true;
		        		}
	        		}
	        		// Comment votes remove the cached page instead.
	        		if (!forceRefresh) pageCache.remove(String.valueOf(serverPage));
	        		MainActivity.showDialog("Vote", Html.fromHtml(json.getString("vote_message")).toString(), Display.this);
	        		int p = json.getInt("p");
	        		// A score of zero or less shows 0 in the text color; otherwise the score shows
	        		// in orange.
	        		if (p <= 0) webView.loadUrl(String.format("javascript:inject_vote('vote%s', '&nbsp;<font color=\"" + textColor + "\">0</font>');", commentNo));
	        		else webView.loadUrl(String.format("javascript:inject_vote('vote%s', '&nbsp;<font color=\"#FF6600\">%s</font>');", commentNo, p));
	        		// An active vote flips the link's status from 1 to -1 and the icon from gray
	        		// to orange; an inactive vote reverses both.
	        		if (json.getInt("active") == 1) {
		        		webView.loadUrl(String.format("javascript:inject_href('votea%s', 'status=1', 'status=-1');", commentNo));
		        		webView.loadUrl(String.format("javascript:inject_src('voteimg%s', '%s', 'orange');", commentNo, "gray"));
	        		}
	        		else {
		        		webView.loadUrl(String.format("javascript:inject_href('votea%s', 'status=-1', 'status=1');", commentNo));
		        		webView.loadUrl(String.format("javascript:inject_src('voteimg%s', 'orange', '%s');", commentNo, "gray"));
	        		}
	        	}
	        	else MyApplication.showShortToast("\u0e42\u0e2b\u0e27\u0e15 error");
	        } catch (Exception e) {
	        	MyApplication.showError(e, "043");
	        }
	    }
	}

	

    /**
     * Sends a reaction and refreshes the emotion line. It runs on a worker thread and writes
     * forceRefresh, pageCache and emotionParams there.
     */
    private class EmotionExpressTask extends AsyncTask<String, Void, String> {
        EmotionExpressTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String rawData = MainActivity.postRequest("https://pantip.com/forum/topic/express_emotion", emotionParams + "&emo=" + strings[0]);
                JSONObject data = new JSONObject(rawData);
                // An error message or a plain message is returned for a toast, and notlogin also
                // clears the login flag.
                if (data.has("error")) {
                    return Html.fromHtml(data.getString("error_message")).toString();
                } else if (data.has("message")) {
                    if (data.getString("message").equals("notlogin")) {
                        MyApplication.settingsEditor.putBoolean("is_login", false);
                        MyApplication.settingsEditor.apply();
                    }
                    return data.getString("message");
                } else if (data.getString("status").equals("ok")) {
                    JSONObject result = data.getJSONObject("emotion");
                    String emo_params = "";
                    String cid = "";
                    // Comment reactions carry comment_id, seq and no, and their cid is comment_id
                    // plus no. Others use id, and topic reactions force a refetch.
                    if (rawData.contains("comment_id")) {
                        JSONObject comment = result.getJSONObject("id");
                        String no = comment.getString("no");
                        String seq = comment.getString("seq");
                        String comment_id = comment.getString("comment_id");
                        cid = comment_id + no;
                        emo_params = String.format("emo_type=%s&check=%s&id%%5Bcomment_id%%5D=%s&id%%5Bseq%%5D=%s&id%%5Bno%%5D=%s&type=%s"
                                , result.getString("emo_type"), result.getBoolean("check") ? "true" : "false", comment_id, seq, no, result.getString("type"));
                    } else {
                        emo_params = String.format("emo_type=%s&check=%s&id=%s&type=%s", result.getString("emo_type"), result.getBoolean("check") ? "true" : "false", result.getString("id"), result.getString("type"));
                        cid = result.getString("id");
                        if (result.getString("type").equals("topic")) {
                            forceRefresh = true;
                        }
                    }
                    if (!forceRefresh) {
                        pageCache.remove(String.valueOf(serverPage));
                    }
                    // Reads the updated emotion data and builds a javascript: call that replaces
                    // the element emo plus cid. Example: comment_id 900 with no 2 targets emo9002.
                    rawData = MainActivity.postRequest("https://pantip.com/forum/topic/get_emotion_data", emo_params);
                    result = new JSONObject(rawData).getJSONObject("emotion");

                    strings[0] = buildEmotionHtml(result.getJSONArray("latest"), result.getInt("sum") > 10 ? String.valueOf(result.getInt("sum") - 10) : "");
                    // The target is cleared after use.
                    emotionParams = "";
                    return "javascript:inject_emo('emo" + cid + "','" + strings[0].replace("'", "\\'") + "');";
                }
                return MyApplication.connectionErrorText;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                return msg != null ? msg : MyApplication.connectionErrorText;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            if (s == null) return;
            // A result starting with javascript runs in the page and is replaced by a success
            // text; any other result shows as a toast.
            if (s.matches("^javascript.*") && webView != null) {
                webView.loadUrl(s);
                s = "แสดงความรู้สึกแล้ว";
            }
            Toast.makeText(getApplication(), s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads f.ptcdn.info images to local files; without downloadAll, only the first 50 are
     * fetched.
     */
    class ImageDownloadTask extends AsyncTask<String, String, String> {
        Context context;
        ArrayList<String> urls;
        int maxImages = 50;
        boolean downloadAll;

        ImageDownloadTask(ArrayList<String> urls, boolean downloadAll, Context context) {
            this.context = context;
            this.urls = urls;
            this.downloadAll = downloadAll;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream is = null;
            int maxImage = urls.size() > maxImages && !downloadAll ? maxImages : urls.size();
            for (int i = 0; i < maxImage; i++) {
                publishProgress(String.format("Download image %s/%s", i + 1, maxImage));
                String address = "https://f.ptcdn.info/" + urls.get(i);
                if (MainActivity.billingReady) {
                    publishProgress("SDCARD FULL, Can't save image");
                    return null;
                }
                try {
                    File outputFile = MainActivity.getImageFile(address);
                    // Existing non-empty files are skipped.
                    if (!outputFile.exists() || outputFile.length() < 1) {
                        URL url = new URL(MainActivity.toServerUrl(address));
                        is = url.openStream();
                        if (!MainActivity.saveStream(is, outputFile)) {
                            publishProgress("Can't save file, check SDCARD");
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // A failed image is reported and the loop goes on, while a failed write stops
                    // it.
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg != null) {
                        publishProgress("E003" + msg);
                    } else {
                        publishProgress("E003" + MyApplication.connectionErrorText);
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            publishProgress(context.getString(R.string.txt_save_offline_finished));
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.showShortToast(strings[0]);
        }

        @Override
        protected void onPostExecute(String p) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Collects image URLs from the topic and from every comment page for the gallery.
     */
    class ImageSearchTask extends AsyncTask<String, String, ArrayList<String>> {
        String selectedImage = ""; // image to open first, empty opens the gallery
        ImageSearchTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> images = new ArrayList<>();
            // The first argument, when given, is the image to open.
            if (strings.length > 0) {
                selectedImage = strings[0];
            }
            try {
                if (topicName.equals(""))
                    return null;
                // get image in content.
                if (!topicHtml.equals("")) {
                    Matcher m;
                    // Offline text goes through decodeContent first.
                    if (isOffline) {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(MainActivity.decodeContent(topicHtml));
                    } else {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(topicHtml);
                    }
                    while (m.find()) {
                        // Each result is the URL up to and including its extension.
                        images.add(m.group(0).replace("class=\"img-in-post\" src=\"", ""));
                    }
                }
                // get images in comments.
                for (int i = 1; i <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); i++) {
                    String data = "";
                    // Missing pages are fetched and cached in pageCache from this worker thread; a
                    // failed fetch makes the following read throw.
                    if (!pageCache.has(String.valueOf(i))) {
                        if (isOffline) {
                            data = MainActivity.readFile(MainActivity.offlineDir + "/" + topicId + "/" + String.valueOf(i) + ".dat");
                        } else {
                            data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=" + (i > 1 ? "page" + String.valueOf(i) : "") + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp()
                                    + (i > 1 ? "&page=" + String.valueOf(i) : "") + (i > 1 ? "&expand=1" : ""));
                        }
                        if (data.equals("")) {
                            publishProgress("Connection failed");
                        } else {
                            pageCache.put(String.valueOf(i), new JSONObject(data));
                        }
                    } else {
                        data = pageCache.getString(String.valueOf(i));
                    }
                    Matcher m;
                    if (isOffline) {
                        // Backslashes are removed so that JSON-escaped slashes match.
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(MainActivity.decodeContent(data.replace("\\", "")));
                    } else {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(data.replace("\\", ""));
                    }
                    while (m.find()) {
                        images.add(m.group(0).replace("class=\"img-in-post\" src=\"", ""));
                    }
                }
                return images;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.showShortToast(strings[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> r) {
            MyApplication.shortToast.cancel();
            progressBar.setVisibility(View.GONE);
            // null means an error or an empty topic name.
            if (r == null) return;
            if (r.size() == 0) {
                MainActivity.showMessageDialog("", getString(R.string.txt_image_not_found), Display.this);
            } else if (!selectedImage.equals("")) {
                Intent feedDetailIntent = new Intent(Display.this, FullScreenImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("KEY_IMAGES", r);
                // The full-screen gallery opens at the selected image.
                bundle.putInt("KEY_POSITION", r.indexOf(selectedImage));
                if (r.size() > 1) {
                    bundle.putBoolean("multiple", true);
                }
                feedDetailIntent.putExtras(bundle);
                startActivity(feedDetailIntent);
            } else {
                Intent feedDetailIntent = new Intent(Display.this, ImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("KEY_IMAGES", r);
                if (r.size() > 1) {
                    bundle.putBoolean("multiple", true);
                }
                feedDetailIntent.putExtras(bundle);
                startActivity(feedDetailIntent);
            }
        }
    }

    // Async task for save page to offline
    class OfflineSaveTask extends AsyncTask<String, String, ArrayList<String>> {
        /**
         * Above this many images the user chooses between all of them and the first 50.
         */
        int imageLimit = 50;
        final Display display = Display.this;
        OfflineSaveTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> images = new ArrayList<>();
            try {
                if (topicName.equals(""))
                    return null;
                publishProgress(getString(R.string.txt_save_offline_started_in_background));
                // save content page for offline
                String data = MainActivity.getRequest("https://pantip.com/topic/" + topicId);
                // Image paths are taken from the topic page's f.ptcdn.info URLs.
                Matcher m = Pattern.compile("https://f\\.ptcdn\\.info/(.*?)(png|gif|jpg)").matcher(data);
                while (m.find()) {
                    String path = m.group(1) + m.group(2);
                    images.add(path);
                }
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"topic.dat", data)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                // write title
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"topic_name.dat", topicName)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                // save comment pages for offline
                int max;
                publishProgress("Save Offline page 1");
                data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp());
                // Comment JSON escapes slashes, so the pattern matches \/ and the backslashes are
                // then removed from the path.
                m = Pattern.compile("https?:\\\\/\\\\/f\\.ptcdn\\.info\\\\/(.*?)(png|gif|jpg)").matcher(data);
                while (m.find()) {
                    String path = (m.group(1) + m.group(2)).replaceAll("\\\\", "");
                    // dont add content images again.
                    if (!images.contains(path)) images.add(path);
                }
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"1.dat", data)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                JSONObject json = new JSONObject(data);
                // Example: 250 comments give ceil(250 / 100) = 3 server pages, so pages 2 and 3
                // are fetched next.
                max = (int) Math.ceil(json.optDouble("count") / 100);

                for (int i = 2; i <= max; i++) {
                    publishProgress(String.format("Save Offline %s/%s", i, max));
                    data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=page" + String.valueOf(i) + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp()
                            + (i > 1 ? "&page=" + String.valueOf(i) : "") + (i > 1 ? "&expand=1" : ""));
                    m = Pattern.compile("https?:\\\\/\\\\/f\\.ptcdn\\.info\\\\/(.*?)(png|gif|jpg)").matcher(data);
                    while (m.find()) {
                        String path = (m.group(1) + m.group(2)).replaceAll("\\\\", "");
                        if (!images.contains(path)) images.add(path);
                    }
                    if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,String.valueOf(i) + ".dat", data)) {
                        publishProgress("Can't save file, please check SDCARD");
                        return null;
                    }
                }
                return images;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.shortToast.setText(strings[0]);
            MyApplication.shortToast.show();
        }

        @Override
        protected void onPostExecute(ArrayList<String> r) {
            progressBar.setVisibility(View.GONE);
            if (r == null) return;
            // Above the limit the user is asked first. Otherwise, or when the activity is
            // finishing, every image is downloaded.
            if (r.size() > imageLimit) {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                    builder.setTitle(getString(R.string.txt_please_choose));
                    builder.setMessage(getString(R.string.txt_image_more_than) + " " + String.valueOf(imageLimit) + " " + getString(R.string.txt_image));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.txt_download_all) + " " + String.valueOf(r.size()) + " " + getString(R.string.txt_image),
                            new DownloadAllImagesListener(this, r));
                    builder.setNegativeButton(getString(R.string.txt_download) + " " + String.valueOf(imageLimit) + " " + getString(R.string.txt_image),
                            new DownloadImageLimitListener(this, r));
                    builder.show();
                } else {
                    new ImageDownloadTask(r, true, Display.this).executeOnExecutor(MainActivity.threadPool);
                }
            } else {
                new ImageDownloadTask(r, true, Display.this).executeOnExecutor(MainActivity.threadPool);
            }
        }
    }

    /**
     * Fetches one comment page URL and passes the body to injectComments along with target.
     */
    private class RepliesLoader extends AsyncTask<String, String, String> {
        /**
         * The reply reference that is passed on to injectComments.
         */
        String target;
        RepliesLoader(String target) {
            progressBar.setVisibility(View.VISIBLE);
            this.target = target;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String s = MainActivity.getRequest(strings[0]);
                if (s.equals("")) {
                    publishProgress("Connection failed");
                }
                return s;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.showShortToast("E002" + strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            // An empty reply was already reported.
            if (s.equals("")) return;
            try {
                injectComments(s, target);
            } catch (Exception e) {
                MyApplication.showError(e, "042");
            }
        }
    }


    /**
     * Loads every server page, gathers all comments, sorts them by sortMode and stores them again
     * as pages of 100 in pageCommentsJson.
     */
    class CommentsLoader extends AsyncTask<String, String, JSONArray> {
        Context context;
        ArrayList<JSONObject> comments = new ArrayList<>();
        final Display display = Display.this;

        CommentsLoader(Context ctx) {
            this.context = ctx;
            progressBar.setVisibility(View.VISIBLE);
            MyApplication.showShortToast(getString(R.string.txt_downloading_all_comments));
        }

        @Override
        protected JSONArray doInBackground(String... paths) {
            try {
                for (int pageNo = 1; pageNo <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); pageNo++) {
                    // Missing pages come from files offline or from render_comments online and are
                    // cached. A failed fetch leaves the page missing, so the next read throws and
                    // ends the pass.
                    if (!pageCache.has(String.valueOf(pageNo))) {
                        String jsonText = "";
                        if (isOffline) {
                            jsonText = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/" + pageNo + ".dat");
                        } else {
                            jsonText = MainActivity.fetchUrl("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=" + ((pageNo > 1) ? "page" + pageNo : "") + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.generateUniqueId() + ((pageNo > 1) ? "&page=" + pageNo : "") + ((pageNo > 1) ? "&expand=1" : ""));
                        }

                        if (jsonText.equals("")) {
                            publishProgress("Connection failed");
                        } else {
                            pageCache.put(String.valueOf(pageNo), new JSONObject(jsonText));
                        }
                    }

                    // This local array shadows the pageCommentsJson field only inside this loop;
                    // the second loop writes to the field.
                    JSONArray pageCommentsJson = pageCache.getJSONObject(String.valueOf(pageNo)).getJSONArray("comments");

                    for(int i = 0;  i < pageCommentsJson.length(); i ++) {
                        try {
                            comments.add(pageCommentsJson.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // vote sorts by point, highest first. Collections.sort is stable, so equal points
                // keep their loaded order. Example: 5, 9, 5 becomes 9, 5, 5. A missing point
                // counts as 0.
                if (sortMode.equals("vote")) {
                    Collections.sort(comments, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int valA = 0, valB = 0;
                            try {
                                valA = a.getInt("point");
                                valB = b.getInt("point");
                            } catch (JSONException e) {
                            }
                            return (valA > valB) ? -1 : ((valA == valB) ? 0 : 1);
                        }
                    });
                } else if (sortMode.equals("like") || sortMode.equals("laugh") || sortMode.equals("love") || sortMode.equals("impress") || sortMode.equals("scary") || sortMode.equals("surprised")) {
                    // This uses the same descending order on the reaction count named by
                    // sortMode. Any other mode leaves comments in loaded order.
                    Collections.sort(comments, new Comparator<JSONObject>() {
                        // A missing emotion count counts as 0.
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int valA = 0, valB = 0;
                            try {
                                valA = a.getJSONObject("emotion").getJSONObject(sortMode).getInt("count");
                                valB = b.getJSONObject("emotion").getJSONObject(sortMode).getInt("count");
                            } catch (JSONException e) {
                            }

                            return (valA > valB) ? -1 : ((valA == valB) ? 0 : 1);
                        }
                    });
                }

                // split the sorted comments back into pages of 100
                for (int pageNo = 1; pageNo <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); pageNo++) {

                    // Example: 230 comments over 3 pages give blocks of 100, 100 and 30.
                    JSONArray sortedPage = new JSONArray();
                    for(int i = (pageNo - 1) * 100; i < (pageNo * 100) && i < comments.size(); i ++) {
                        sortedPage.put(comments.get(i));
                    }
                    pageCommentsJson.put(String.valueOf(pageNo), sortedPage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("[E001] " + progress[0]);
        }

        /**
         * The current page is rendered even when the pass stopped part-way, using whatever
         * pageCommentsJson holds.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            progressBar.setVisibility(View.GONE);
            MyApplication.shortToast.cancel();

            // serverPage is recomputed because currentPage may have changed during the load.
            serverPage = (int) Math.ceil((double) currentPage / pagesPerServerPage);
            bodyText = "";
            try {
                commentsHtml = renderComments(pageCommentsJson.getJSONArray(String.valueOf(serverPage)), "", false);
            } catch (Exception e) {
                MyApplication.showError(e, "039");
            }
            renderPage();
        }
    }

    /**
     * Fetches one comment page and renders it.
     */
    class PageLoader extends AsyncTask<String, String, String> {
        Context context;
        String url;
        final Display display = Display.this;

        PageLoader(Context ctx) {
            this.context = ctx;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... paths) {
            try {
                String sReply = MainActivity.fetchUrl(paths[0]);

                url = paths[0];
                return sReply;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E010 " + progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Resets any offset on the progress bar.
            progressBar.setTranslationY(0F);
            // A failed fetch offers Retry or Cancel.
            if (result.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                builder.setMessage("Connection failed");
                builder.setCancelable(false);
                builder.setPositiveButton("Retry", new DisplayRetryClickListener(this));
                builder.setNegativeButton("Cancel", new FinishOnClickListener2(this));

                builder.show();

            } else {
                try {
                    // The reply is stored under serverPage as read when it arrives, so
                    // serverPage must not change while a PageLoader is running.
                    pageCache.put(String.valueOf(serverPage), new JSONObject(result));
                    // Parsing sets topicJson and commentsHtml before renderPage runs.
                    parseTopicData(result);
                } catch (Exception e) {
                    MyApplication.showError(e, "041");
                }
                renderPage();
            }
        }
    }

    /**
     * Fetches or reads the topic page, then renders it or follows a redirect.
     */
    class HeaderLoader extends AsyncTask<String, String, String> {
        final Display display = Display.this;

        @Override
        protected String doInBackground(String... paths) {
            try {
                String sReply = "";
                if (isOffline) {
                    // Offline, topic.dat is read instead.
                    sReply = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/topic.dat");
                } else {
                    sReply = MainActivity.fetchUrl(paths[0]);
                }

                // a reply starting with a topic URL is a redirect
                if (sReply.startsWith("https://pantip.com")) {
                } else {
                    // Only the part before the comment template is kept.
                    topicHtml = sReply.split("<!-- count comment template -->")[0];
                    return topicHtml;
                }

                return sReply;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E009 " + progress[0]);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // topicHtml is reset before each run; doInBackground then sets it on the worker thread.
            topicHtml = "";
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A failure offers Retry or Cancel.
            if (result.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                builder.setMessage("Connection failed");
                builder.setCancelable(false);
                builder.setPositiveButton("Retry", new DisplayReloadClickListener(this));
                builder.setNegativeButton("Cancel", new DisplayFinishListener(this));

                builder.show();
            } else if (result.startsWith("https://pantip.com")) {
                // A redirect is followed with the same pageType.
                new HeaderLoader().execute(result + pageType);
            } else {

                renderTopicPage();

            }
        }
    }

    /**
     * Methods that page scripts call through the name Android.
     */
    public class WebAppInterface {
        Context context;
        final Display display = Display.this;

        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Shows a toast on behalf of the page.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * JavaScript interface methods run on a WebView background thread. That is why the posts
         * happen here directly and loadTopic is posted back with runOnUiThread. Votes are
         * submitted only after the permission check answers "true". Exceptions are only logged.
         */
        @JavascriptInterface
        public void poll_result(final String poll_votes) {
            if (!MyApplication.settings.getBoolean("is_login", false)) {
                MyApplication.showLoginRequiredDialog(Display.this);
                return;
            }
            try {
                String t1 = MainActivity.postData("https://pantip.com/forum/topic/check_permission_vote_poll", "id=" + topicId);
                JSONObject jo1 = new JSONObject(t1);
                if (jo1.getString("result").equals("true")) {
                    String t2 = MainActivity.postData("https://pantip.com/forum/topic/add_polls_result", poll_votes);
                    JSONObject jo2 = new JSONObject(t2);
                    if (jo2.getString("status").equals("success")) {
                        Toast.makeText(getApplication(), "Voted", Toast.LENGTH_SHORT).show();
                        Display.this.forceRefresh = true;
                        commentAnchor = "";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadTopic();
                            }
                        });
                    } else {
                        Toast.makeText(getApplication(), jo2.getString("error_message"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplication(), "Permission error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void poll_show_result() {
            // Poll result view: the topic is fetched again with /result and rendered without the
            // author block.
            pageType = "/result";
            forceRefresh = true;
            commentAnchor = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadTopic();
                }
            });
        }

        @JavascriptInterface
        public void poll_edit() {
            // Poll edit view, fetched with /edit.
            pageType = "/edit";
            forceRefresh = true;
            commentAnchor = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadTopic();
                }
            });
        }

        @JavascriptInterface
        public void comment_no(String comment_no) {
            // Copies a link to the comment, built from the topic URL and the given comment path.
            String commentUrl = "https://pantip.com/topic/" + topicId + "/" + comment_no;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(commentUrl);
            Toast.makeText(getApplication(), commentUrl + "\n" + getString(R.string.txt_copy_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }
}
