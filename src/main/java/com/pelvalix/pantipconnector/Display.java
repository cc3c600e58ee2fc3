package com.pelvalix.pantipconnector;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.view.animation.PropertyAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that shows a single topic and its comments.
 */
public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {

    static String editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
    static String bookmarkIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
    static String bookmarkIconBlackHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
    static String smileButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";

    /**
     * These are static, so every Display instance shares the same page sizes for the page math
     * below.
     */
    static Integer
            commentsPerPage = 25,
            pageSize = 4;

    static final Map<String, String> emoticonMap1 = new ThaiAbbreviationMap();
    static final Map<String, String> emoticonMap2 = new ThaiMonthShortNames();
    static final Map<String, String> emoticonMap3 = new ThaiMonthFullNames();
    static final Map<String, String> emoticonMap4 = new ThaiNumberMap();
    static final Map<String, String> emoticonMap5 = new IconMap();

    View appBar2;
    View contentView;
    View emoticonPanel;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;
    ViewGroup appBar;
    View appBarLayout;

    // The video view for HTML5 videos
    private View customView;
    View adsContainer;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    String textColor, backgroundColor;
    AlertDialog emotionDialog, dialog;
    View bookmarkButton;
    private TextView actionBarTitle;
    private int lastScrollY;
    int scrollOffset;
    WebViewClient webViewClient;
    String cacheRoot, bookmarkClass, cacheKey;
    TextToSpeech tts;
    JSONObject topicJson;
    JSONArray bestAnswers, commentsArray;
    Integer followStatus;

    // ObservableWebView (scrollable)
    ObservableWebView webView;
    TextView editLabel;
    mEditText commentEditText;
    private ChromeClient chromeClient = null;

    boolean editing = false;
    boolean isLoading = false;

    String bodyPrefix = "", bodyText = "", bookmarkMode = "default";
    boolean hasClub = false;
    boolean isSpoilShown = false;
    Boolean autoHideBar = false, isAdPage = false, isDownloaded = false,
            hasCommentLink = false, hasCommentReference = false;
    String pageType = "";
    Boolean firstLoad = true;
    String commentAnchor = "", topicId = "", topicName = "", topicType = "3";
    String authorName = "", bodyHtml = "", authorAvatar = "", commentsHtml = "";
    boolean isFavorite = false, hasVoted = false;
    Integer currentPage = 1, currentPage2 = 1;
    String replyId = "";
    Boolean darkTheme = false;
    String imageUrl = "", replyText = "", editCommentNo = "", emotionParams = "",
            bookmarkLink = "", ownerClass = "";
    String highlightColor = "#222244", cssMode = "css", keyboardIcon = "Keyboard-white.png";

    JSONObject pageCache = new JSONObject(),
            pageCommentsJson = new JSONObject();

    String commentClass = "cell0 ";
    Boolean ttsEnabled = false;

    // TextToSpeech
    List<String> speechQueue = new ArrayList<>();
    int listPosition = 0;

    /**
     * Finds Thai references to other comments ("ความคิดเห็นที่ N", "คห. N", ...) and turns them into links:
     * an in-page scroll when the comment is on the current page, otherwise a /goto?comment... link.
     *
     * @param text comment text
     * @return text with the references replaced by <a> links
     */
    private String linkifyComments(String text) {
        Matcher m;
        m = Pattern.compile(
                        "(\u0e04\u0e27\u0e32\u0e21\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48|\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48|\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19|\u0e04\u0e04\u0e2b\\.?|\u0e04\u0e2b\\.?|\u0e04\u0e04\u0e2b\\.?\\s?\u0e17\u0e35\u0e48|\u0e04\u0e2b\\.?\\s?\u0e17\u0e35\u0e48)\\s*(\\d\\d?\\d?\\d?)(-?\\d?\\d?)"
                , Pattern.DOTALL).matcher(text);
        while (m.find()) {
            // This flag is only ever set here, never cleared, so it records that some reference
            // was seen in any text passed through.
            if (!hasCommentReference) {
                hasCommentReference = true;
            }

            // Group 2 holds at most four digits, so parseInt cannot overflow. A group that fails
            // to parse throws out of this method.
            Integer commentNo = Integer.parseInt(
                    thaiToArabicDigits(m.group(2)));

            // Comment N sits on page ceil(N / commentsPerPage). With 25 per page, comment 25 is on
            // page 1 and comment 26 is on page 2. currentPage is unboxed here, so this compares
            // numbers, not references. A comment on another page gets a /goto link; a comment on
            // this page gets an in-page scroll.
            if (currentPage != (int) Math.ceil(((double) commentNo / commentsPerPage))) {
                // The matcher keeps scanning the original string while the replacements go into
                // text. replace() swaps every copy of the matched phrase, not only this match.
                text = text.replace(m.group(0), "<a href=\"/goto?comment"
                        + m.group(2) + thaiToArabicDigits(
                        m.group(3).replace("-", "_")
                ) + "\">" + m.group(0) + "</a>");
            } else {
                text = text.replace(m.group(0), "<a onclick=\""
                        + "scroll_animate_to(comment" + m.group(2)
                        + thaiToArabicDigits(
                        m.group(3).replace("-", "_")
                ) + "); return false;\" href=\"#\">" + m.group(0) + "</a>");
            }
        }

        return text;
    }

    /**
     * Remembers a "comment..." anchor and moves to the page that holds that comment.
     */
    final void setCommentAnchor(String anchor) {
        if (!anchor.startsWith("comment")) {
            return;
        }
        commentAnchor = anchor;
        // Only "comment..." anchors get here. Anything else leaves both the anchor and the page
        // unchanged.
        Matcher matcher = Pattern.compile("comment(\\d+).*").matcher(commentAnchor);
        int commentNo = matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;
        // For example, "comment37_2" gives comment 37 and page 2 with 25 per page. An anchor with
        // no digits gives comment 0 and page 0.
        currentPage = (int) Math.ceil((double) commentNo / commentsPerPage);
    }

    private void showTitle(String s) {
        actionBarTitle.setText(Html.fromHtml(s));
        actionBarTitle.post(new DisplayHeightUpdater(this));
    }

    private static String thaiToArabicDigits(String input) {
        return input.replace('\u0e50', '0').replace('\u0e51', '1').replace('\u0e52', '2').replace('\u0e53', '3')
                .replace('\u0e54', '4').replace('\u0e55', '5').replace('\u0e56', '6').replace('\u0e57', '7')
                .replace('\u0e58', '8').replace('\u0e59', '9');
    }

    private void makeWindowTransparent() {
        // dimAmount 0 with FLAG_DIM_BEHIND keeps the dim flag set while nothing is actually
        // darkened.
        getWindow().getAttributes().dimAmount = 0.0F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    // manage views
    private void hideBottomBar() {
        // A running animation is cancelled first so the relative translations do not stack.
        // translationYBy is relative, so each hide must be matched by one show, or the bar drifts
        // by its height.
        PropertyAnimator.animate(appBar)
                .cancel();
        PropertyAnimator.animate(appBar)
                .translationYBy(appBar.getHeight())
                .setDuration(200L)
                .start();
        appBar.setVisibility(View.GONE);
    }

    final void showBottomBar() {
        // The bar is made visible before it slides back, so the upward animation can be seen.
        appBar.setVisibility(View.VISIBLE);
        PropertyAnimator.animate(appBar)
                .cancel();
        PropertyAnimator.animate(appBar)
                .translationYBy(-appBar.getHeight())
                .setDuration(200L)
                .start();
    }

    public void down(View view) {
        MyApplication.animateClick(view);
        webView.loadUrl("javascript:scroll_animate_to_bottom();");
    }

    /**
     * The string sent, not the method name, picks the emotion. For example, emo_sad sends
     * "impress" and emo_horror sends "scary".
     */
    public void emo_heartlike(View view) {
        sendEmotion("like");
    }

    public void emo_horror(View view) {
        sendEmotion("scary");
    }

    public void emo_laugh(View view) {
        sendEmotion("laugh");
    }

    public void emo_love(View view) {
        sendEmotion("love");
    }

    public void emo_sad(View view) {
        sendEmotion("impress");
    }

    public void emo_wow(View view) {
        sendEmotion("surprised");
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish() so that it replaces the exit animation. 0 means no enter
        // animation for the screen shown next.
        overridePendingTransition(0, com.pelvalix.pantipconnector.R.anim.shrink_to_middle);
    }

    /**
     * Shows the comments of the current page: from the sorted/filtered cache or the page cache
     * when they are there, otherwise by loading them.
     */
    void loadCurrentPage() {
        // Without a topic id there is nothing to fetch, and the current content stays as it is.
        if (topicId.equals("")) {
            return;
        }
        commentsHtml = "";
        bodyText = "";
        // Four display pages (pageSize) share one fetched page, and the caches are keyed by that
        // number as a string. Pages 1-4 map to key "1", and page 5 maps to key "2".
        currentPage2 = (int) Math.ceil((double) currentPage / pageSize);
        // Any non-default bookmark mode reads the sorted or filtered pageCommentsJson. If that key
        // is missing but the topic JSON has comments, CommentsLoader builds it in the background.
        if (!bookmarkMode.equals("default")) {
            try {
                if (pageCommentsJson.has(String.valueOf(currentPage2))) {
                    commentsHtml = renderComments(pageCommentsJson.getJSONArray(String.valueOf(currentPage2)), "", false);
                    renderPage();
                } else if (topicJson != null && topicJson.has("comments")) {
                    new Display.CommentsLoader(this).executeOnExecutor(MainActivity.threadPool, new String[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pageCache.has(String.valueOf(currentPage2))) {
            try {
                if (pageCache.getJSONObject(String.valueOf(currentPage2)).has("comments")) {
                    commentsHtml = renderComments(pageCache.getJSONObject(String.valueOf(currentPage2))
                            .getJSONArray("comments"), "", false);
                    renderPage();
                }
                // The progress bar is hidden even when the cached entry has no comments, so
                // nothing renders in that case.
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                MyApplication.logError(e, "039");
            }
        } else {
            // A stored comment anchor wins unless it is empty or first_reply. Otherwise "pageN" is
            // requested for N > 1, and an empty anchor for the first page.
            loadCommentPage(!commentAnchor.equals("") && !commentAnchor.equals("first_reply") ? commentAnchor
                    : currentPage2 > 1 ? "page" + currentPage2 : "", currentPage2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the voice-data check. On a pass, the engine is created on first use
        // (reading starts from its init listener), or any current speech is stopped and reading
        // restarts.
        if (requestCode == 101) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                if (tts == null) {
                    tts = new TextToSpeech(this, new TtsInitListener(this));
                } else {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                    startReading();
                }
            } else {
                // If no activity handles the install action, startActivity throws and the user
                // sees a toast instead.
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (Exception e) {
                    MyApplication.showToast("\u0e42\u0e1b\u0e23\u0e14\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07 Google Text to speech \u0e08\u0e32\u0e01 Google play \u0e41\u0e25\u0e30\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e43\u0e19 Setting>TTS \u0e02\u0e2d\u0e07 Android \u0e43\u0e2b\u0e49\u0e40\u0e1b\u0e47\u0e19 Google TTS \u0e41\u0e25\u0e30\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e20\u0e32\u0e29\u0e32\u0e40\u0e1b\u0e47\u0e19\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22");
                }
            }
        }
        // Every request code still reaches the superclass, including 101.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick_align_bold(View view) {
        insertTag("b");
    }

    public void onClick_align_center(View view) {
        insertTag("center");
    }

    public void onClick_align_italic(View view) {
        insertTag("i");
    }

    public void onClick_align_left(View view) {
        insertTag("left");
    }

    public void onClick_align_right(View view) {
        insertTag("right");
    }

    public void onClick_align_spoil(View view) {
        insertTag("spoil");
    }

    public void onClick_align_under(View view) {
        insertTag("u");
    }

    public void onClick_change_user(View view) {
        MyApplication.showConfirmDialog(this, getString(com.pelvalix.pantipconnector.R.string.txt_do_you_want_to_switch_account));
    }

    public void onClick_copy(View view) {
        String url = "https://pantip.com/topic/" + topicId;
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(url);
        Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
        // The options dialog is closed after copying so the toast with the URL is visible.
        setDialogVisible(View.GONE);
    }

    public void onClick_create_gallery(View view) {
        new CreateGalleryTask().executeOnExecutor(MainActivity.threadPool, new String[0]);
        setDialogVisible(View.GONE);
    }

    public void onClick_expand(View view) {
        MyApplication.animateClick(view);
        ImageView expandButton = (ImageView) findViewById(com.pelvalix.pantipconnector.R.id.appbar2_expand_button);
        TextView expandText = (TextView) findViewById(com.pelvalix.pantipconnector.R.id.appbar2_expand_text);
        if (emoticonPanel.getVisibility() == View.VISIBLE) {
            emoticonPanel.setVisibility(View.GONE);
        }
        // Only a height exactly equal to appBarHeight counts as collapsed. Any other height
        // collapses the bar.
        if (appBar2.getLayoutParams().height == MyApplication.appBarHeight) {
            appBar2.getLayoutParams().height = MyApplication.appBarExpandedHeight;
            expandButton.setImageResource(com.pelvalix.pantipconnector.R.drawable.appbar_collapse);
            expandText.setText(com.pelvalix.pantipconnector.R.string.txt_collapse);
        } else {
            appBar2.getLayoutParams().height = MyApplication.appBarHeight;
            expandButton.setImageResource(com.pelvalix.pantipconnector.R.drawable.appbar_expand);
            expandText.setText(com.pelvalix.pantipconnector.R.string.txt_expand);
        }
    }

    public void onClick_google_cache(View view) {
        openGoogleCache(false, "");
        setDialogVisible(View.GONE);
    }

    public void onClick_home(View view) {
        // When home_back is 0, the page state is dropped and a blank page is loaded. Then
        // MainActivity is brought forward with CLEAR_TOP instead of just closing this screen.
        if (MyApplication.prefs.getInt("home_back", 1) == 0) {
            bodyHtml = "";
            topicJson = null;
            webView.loadDataWithBaseURL("http://pantip.com", "", "text/html", "UTF-8", "");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MyApplication.startActivity(this, intent, null);
        } else {
            // finishAfterTransition exists only from API 21; older devices finish normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
            // Removing the dim behind the window while it closes keeps the screen below from
            // darkening during the exit.
            makeWindowTransparent();
        }
    }

    public void onClick_image_container(View view) {
        MyApplication.animateClick(view);
        if (emoticonPanel.getVisibility() == View.GONE) {
            // Opening the emoticon panel collapses an expanded bar first, so the two do not show
            // at once.
            if (appBar2.getLayoutParams().height == MyApplication.appBarExpandedHeight) {
                appBar2.getLayoutParams().height = MyApplication.appBarHeight;
                ImageView expandButton = (ImageView) findViewById(com.pelvalix.pantipconnector.R.id.appbar2_expand_button);
                TextView expandText = (TextView) findViewById(com.pelvalix.pantipconnector.R.id.appbar2_expand_text);
                expandButton.setImageResource(com.pelvalix.pantipconnector.R.drawable.appbar_expand);
                expandText.setText(com.pelvalix.pantipconnector.R.string.txt_expand);
            }
            // The fragment is added only when the container is empty, so repeated taps do not
            // stack duplicate fragments.
            if (((ViewGroup) findViewById(com.pelvalix.pantipconnector.R.id.image_container)).getChildCount() == 0) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(com.pelvalix.pantipconnector.R.id.image_container, new MainActivity.EmoticonFragment(), "someTag2");
                transaction.commit();
            }
            emoticonPanel.setVisibility(View.VISIBLE);
            // The keyboard is hidden so it does not cover the emoticon panel. getCurrentFocus can
            // be null when no view has focus.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } else {
            emoticonPanel.setVisibility(View.GONE);
        }
    }

    public void onClick_open_in_browser(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pantip.com/topic/" + topicId)));
        setDialogVisible(View.GONE);
    }

    public void onClick_options(View view) {
        MyApplication.animateClick(view);
        // The dialog is built once and reused. Checkbox, spinner and favorite states are read only
        // at this first build, so later changes to the prefs, isFavorite or followStatus do not
        // show.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(com.pelvalix.pantipconnector.R.layout.dialog_options, null);

            CheckBox autoHideBarBox = (CheckBox) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.auto_hide_bar);
            autoHideBarBox.setChecked(MyApplication.prefs.getBoolean("auto_hide_bar", false));
            autoHideBarBox.setOnCheckedChangeListener(new AutoHideBarCheckListener(this));

            CheckBox expandSubcommentBox = (CheckBox) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.auto_expand_subcomment);
            expandSubcommentBox.setChecked(MyApplication.prefs.getBoolean("auto_expand_subcomment", false));
            expandSubcommentBox.setOnCheckedChangeListener(new AutoExpandSubcommentCheckListener(this));

            CheckBox ttsAutoReadBox = (CheckBox) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.tts_auto_read_display);
            ttsAutoReadBox.setChecked(MyApplication.prefs.getBoolean("tts_auto_read_display", false));
            ttsAutoReadBox.setOnCheckedChangeListener(new TtsAutoReadCheckListener(this));

            CheckBox ttsSubCommentBox = (CheckBox) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.tts_read_sub_comment);
            ttsSubCommentBox.setChecked(MyApplication.prefs.getBoolean("tts_read_sub_comment", false));
            ttsSubCommentBox.setOnCheckedChangeListener(new TtsReadSubCommentCheckListener(this));

            CheckBox showSpoilBox = (CheckBox) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.show_spoil);
            showSpoilBox.setChecked(MyApplication.prefs.getBoolean("show_spoil", false));
            showSpoilBox.setOnCheckedChangeListener(new ShowSpoilCheckListener(this));

            Spinner filterSpinner = (Spinner) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.spinner_filter);
            ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this,
                    com.pelvalix.pantipconnector.R.array.comment_filter, android.R.layout.simple_spinner_item);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            filterSpinner.setAdapter(filterAdapter);
            filterSpinner.setOnItemSelectedListener(new CommentFilterSelectListener(this));

            Spinner sortSpinner = (Spinner) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.spinner_sort);
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this,
                    com.pelvalix.pantipconnector.R.array.comment_sort, android.R.layout.simple_spinner_item);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(new CommentSortSelectListener(this));

            Spinner perPageSpinner = (Spinner) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.spinner_comment_per_page);
            ArrayAdapter<CharSequence> perPageAdapter = ArrayAdapter.createFromResource(this,
                    com.pelvalix.pantipconnector.R.array.comment_per_page, android.R.layout.simple_spinner_item);
            perPageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            perPageSpinner.setAdapter(perPageAdapter);
            // Stored per-page values map to spinner rows: 50 gives row 1, 100 gives row 2, and
            // anything else, including the default 25, gives row 0.
            perPageSpinner.setSelection(MyApplication.prefs.getInt("topic_per_page", 25) == 50 ? 1
                    : MyApplication.prefs.getInt("topic_per_page", 25) == 100 ? 2 : 0);
            perPageSpinner.setOnItemSelectedListener(new CommentPerPageSelectListener(this));

            Spinner followSpinner = (Spinner) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.spinner_follow);
            ArrayAdapter<CharSequence> followAdapter = ArrayAdapter.createFromResource(this,
                    com.pelvalix.pantipconnector.R.array.follow_topic, android.R.layout.simple_spinner_item);
            followAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            followSpinner.setAdapter(followAdapter);
            // Follow codes map to rows as 3 to 0, 1 to 1, 4 to 2 and 0 to 3. Any other code keeps
            // the spinner's default row. A null followStatus throws here.
            if (followStatus.intValue() == 3) {
                followSpinner.setSelection(0);
            } else if (followStatus.intValue() == 1) {
                followSpinner.setSelection(1);
            } else if (followStatus.intValue() == 4) {
                followSpinner.setSelection(2);
            } else if (followStatus.intValue() == 0) {
                followSpinner.setSelection(3);
            }
            followSpinner.setOnItemSelectedListener(new FollowTopicSelectListener(this));

            SwitchCompat favoriteSwitch = (SwitchCompat) dialogView.findViewById(com.pelvalix.pantipconnector.R.id.switch_fav);
            // Logged-out users do not see the favorite and follow controls, though their listeners
            // are still attached below.
            if (!MyApplication.prefs.getBoolean("is_login", false)) {
                favoriteSwitch.setVisibility(View.GONE);
                followSpinner.setVisibility(View.GONE);
            } else {
                favoriteSwitch.setVisibility(View.VISIBLE);
                followSpinner.setVisibility(View.VISIBLE);
                favoriteSwitch.setChecked(isFavorite);
            }
            favoriteSwitch.setOnCheckedChangeListener(new FavoriteSwitchListener(this, favoriteSwitch));

            builder.setView(dialogView);
            builder.setCancelable(true);
            dialog = builder.create();
            // The custom dialog animation is on by default when the pref is missing.
            if (MyApplication.prefs.getBoolean("enable_animation4", true)) {
                dialog.getWindow().getAttributes().windowAnimations = com.pelvalix.pantipconnector.R.style.OptionsDialogAnimation;
            }
        }
        setDialogVisible(View.VISIBLE);
    }
}
