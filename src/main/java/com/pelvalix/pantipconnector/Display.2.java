package com.pelvalix.pantipconnector;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

// Shows a single Pantip topic in a WebView, with comment posting, bookmarking and text-to-speech.
public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {
    /**
     * These HTML fragments are static and get reassigned per theme in onCreate, so the last opened
     * topic sets them for all instances.
     */
    static String editButtonHtml = " <img class=\"img-button\" " +
            "src=\"file:///android_asset/Message-Edit.png\" />";
    static String bookmarkButtonHtml = " <img class=\"img-bookmark\" " +
            "src=\"file:///android_asset/Edit.png\" />";
    static String imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
    static Integer commentsPerPage = 25;
    static Integer pageSize = 4;
    static final Map<String, String> emoticonMap5 = new IconMap();
    View appBarLayout;
    View bookmarkButton;
    View emoticonPanel;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;
    ViewGroup appBar;
    View appBar2;
    private View customView;
    View adsContainer;
    private FrameLayout customViewContainer;
    String bookmarkClass;
    String bookmarkLink;
    AlertDialog dialog;
    View contentView;
    private TextView actionBarTitle;
    WebViewClient webViewClient;
    String backgroundColor;
    String ownerClass;
    String textColor;
    TextToSpeech tts;
    ObservableWebView webView;
    TextView editLabel;
    mEditText commentEditText;
    private ChromeClient chromeClient = null;
    boolean editing;
    String savedText;
    String bookmarkMode;
    boolean isSpoilShown;
    Boolean offline;
    Boolean forceRefresh;
    String commentAnchor;
    String topicId;
    String topicName;
    String cacheRoot;
    String bodyHtml;
    Integer currentPage;
    Integer currentPage2;
    String highlightColor;
    String cssMode;
    String keyboardIcon;
    JSONObject pageCache;
    String commentClass;
    Boolean darkTheme;
    List<String> speechQueue;

    public void onClick_post(View view) {
        MyApplication.noOpView(view);
        TextView postText = (TextView) findViewById(R.id.appbar2_post_text);
        View imageContainer = findViewById(R.id.image_container);
        // An empty message is rejected before any input is disabled or the bar hidden.
        if (commentEditText.getText().length() == 0) {
            MyApplication.showShortToast(getString(R.string.txt_message_empty));
            return;
        }
        setInputEnabled(false);
        setBottomBarVisibility(View.GONE);
        if (imageContainer.getVisibility() == View.VISIBLE) {
            imageContainer.setVisibility(View.GONE);
        }
        // An edit goes through the edit preview, and a new comment through the comment preview.
        if (editing) {
            new EditPreviewTask(this).execute();
        } else {
            new PreviewCommentTask(this).execute();
        }

    }

    public void onClick_refresh(View view) {
        forceRefresh = true;
        // The cached copy of this page is keyed by its page number as a string. Removing it makes
        // loadTopic fetch it anew.
        pageCache.remove(String.valueOf(currentPage2));
        loadTopic();
        setDialogVisible(View.GONE);
    }

    public void onClick_save_offline(View view) {
        new OfflineSaveTask().execute();
        setDialogVisible(View.GONE);
    }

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
            // The TTS data check result returns with request code 0x65.
            startActivityForResult(checkIntent, 0x65);
        } catch (Exception e) {
            MyApplication.showError(e, "E_TTS");
        }
        setDialogVisible(View.GONE);
    }

    public void onClick_up(View view) {
        MyApplication.noOpView(view);
        webView.loadUrl("javascript:scroll_animate_to_top();");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getGroupId();
        // The menu item's group id is the key into imageUrlById. Items are told apart by their
        // localized titles.
        String imageUrl = MainActivity.imageUrlById.get(String.valueOf(id));
        if (item.getTitle().toString().equals(getString(R.string.txt_remove))) {
            // Titles other than remove or open are still consumed.
            MyApplication.confirmDeleteNotification(this, String.valueOf(id), imageUrl);
        } else if (item.getTitle().toString().equals(getString(R.string.txt_open))) {
            MyApplication.openImageGallery(this, imageUrl);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.initActivity(this, true);

        this.analytics = FirebaseAnalytics.getInstance(this);

        // The gesture gate is attached only when a SwipeBack was created.
        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_display);
        if (swipeBack != null) {
            swipeBack.setOnInterceptMoveEventListener(new SwipeBackGate(this));
        }

        Intent intent = getIntent();
        // Only the presence of the extra counts. Its value is ignored.
        if (intent.hasExtra("offline")) {
            offline = true;
        }

        appBar = (ViewGroup) findViewById(R.id.appbar);
        appBar2 = findViewById(R.id.appbar2);
        this.adsContainer = findViewById(R.id.ads_container);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        emoticonPanel = findViewById(R.id.image_container);
        bookmarkButton = findViewById(R.id.display_root);
        this.appBarLayout = findViewById(R.id.canvas_post);
        contentView = findViewById(R.id.tool_bar);

        setSupportActionBar((Toolbar) contentView);
        ActionBar actionBar = getSupportActionBar();
        actionBar.d(false);
        actionBar.e(true);
        actionBar.g(false);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = null;
        // Without an inflater there is no action bar view, so the activity closes at once.
        if (mInflater != null) {
            mCustomView = mInflater.inflate(R.layout.actionbar_display, (ViewGroup) contentView, false);
        } else {
            MyApplication.showShortToast("Error inflator nulled");
            finish();
            return;
        }
        actionBarTitle = (TextView) mCustomView.findViewById(R.id.title);
        actionBar.setCustomView(mCustomView);

        ((Toolbar) contentView).a(0, 0);

        commentsPerPage = MyApplication.settings.getInt("topic_per_page", 25);
        // This must run after commentsPerPage is read, and it uses integer division. 25 gives 4,
        // 50 gives 2, 30 gives 3. The stored setting must be non-zero, because 0 throws
        // ArithmeticException here.
        pageSize = 100 / commentsPerPage;

        // Reading comments per page here replaces the static default of 25. That default matches
        // pageSize 4, which is 100 / 25.
        commentEditText = (mEditText) findViewById(R.id.tb_messages);

        commentEditText.setOnFocusChangeListener(new DisplayFocusListener(this));
        commentEditText.setOnSelectionChangedListener(new SelectionChangeListener(this));
        editLabel = (TextView) findViewById(R.id.reply_header);
        editLabel.setPaintFlags(editLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // An anchor from the "scroll" extra can be replaced by one from a link's /comment path
        // below.
        if (intent.hasExtra("scroll")) {
            setCurrentComment(intent.getStringExtra("scroll"));
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            cacheRoot = intent.getData().toString()
                    .replace("m.", "")
                    .replace("http://pantip.com", "https://pantip.com");
            Matcher patternC = Pattern.compile("https://(m\\.|www\\.)?pantip.com/topic/(\\d+)(.*)").matcher(cacheRoot);
            if (patternC.find()) {
                topicId = patternC.group(2);
                String extra = patternC.group(3);
                // A link's "/comment5" tail becomes the anchor "comment5".
                if (extra.startsWith("/comment")) {
                    setCurrentComment(extra.replace("/", ""));
                }
            }
            isSpoilShown = true;
        } else {
            if (intent.hasExtra("url")) {
                cacheRoot = intent.getStringExtra("url").replace("http://pantip.com", "https://pantip.com");
                Matcher m = Pattern.compile("https://pantip.com/topic/(\\d+).*").matcher(cacheRoot);
                if (m.find()) {
                    topicId = m.group(1);
                }
            }

            // An explicit topic_id extra wins over the id parsed from the url extra.
            if (intent.hasExtra("topic_id")) {
                topicId = intent.getStringExtra("topic_id");
            }
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        MainActivity.screenWidth = size.x;
        MainActivity.rightPanelWidth = size.y;


        if (cacheRoot.equals("") && topicId.equals("")) {
            Toast.makeText(this, "No url or topic id", Toast.LENGTH_SHORT).show();
            finish();
        }

        if (intent.hasExtra("page")) {
            currentPage = intent.getIntExtra("page", 1);
        }

        if (topicId == null) {
            MyApplication.showShortToast(getString(R.string.txt_no_topic_id));
            finish();
        }

        if (!getBookmarkLocation(topicId).equals("")) {
            setBookmarkButtonVisibility(View.VISIBLE);
        }

        webViewClient = new DisplayWebViewClient(this);

        webView = (ObservableWebView) findViewById(R.id.web);
        webView.setScrollViewCallbacks(this);
        webView.setWebViewClient(webViewClient);

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // The saved bookmark is used only when neither the intent nor the link chose a comment.
        if (commentAnchor.equals("")) {
            if (!getBookmarkLocation(topicId).equals("")) {
                setCurrentComment(getBookmarkLocation(topicId));
            }
        }

        ImageView homeBackButton = (ImageView) findViewById(R.id.button_home_back);
        if (MyApplication.settings.getInt("home_back", 1) == 0) {
            setBackIcon(homeBackButton, 0);
        } else {
            setBackIcon(homeBackButton, 1);
        }
        homeBackButton.setOnTouchListener(new LongPressButtonListener(this));

        // Theme 0 and any unknown value fall through to the default case. Each case also rewrites
        // the static button HTML, which is shared by every instance of this class.
        switch (MyApplication.settings.getInt("themes", 0)) {
            case 1:
                cssMode = "css_light";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFFFFF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.LightBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.LightForeground));
                editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                darkTheme = true;
                break;
            case 2:
                cssMode = "css_black";
                keyboardIcon = "keyboard-white.png";
                highlightColor = "#404040";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackForeground));
                editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
                bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
                imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
                break;
            case 3:
                cssMode = "css_pink";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFd0FF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkForeground));
                editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                darkTheme = true;
                break;
            case 4:
                cssMode = "css_brown";
                keyboardIcon = "keyboard.png";
                highlightColor = "#FFd0FF";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownBackground));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownForeground));
                editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit-black.png\" />";
                bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
                imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile-black.png\" />";
                darkTheme = true;
                break;
            case 0:
            default:
                cssMode = "css";
                keyboardIcon = "keyboard-white.png";
                highlightColor = "#222244";
                backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.Background));
                textColor = MainActivity.toHexColor(getResources().getColor(R.color.Foreground));
                editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
                bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
                imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
                darkTheme = false;
                break;
        }

        // With bookmarks hidden, the marker gets the opacity0 class and a "0" value instead of
        // "0.2".
        if (!MyApplication.settings.getBoolean("layout_show_bookmark", true)) {
            bookmarkClass = "opacity0";
            bookmarkLink = "0";
        } else {
            bookmarkClass = "";
            bookmarkLink = "0.2";
        }

        if (MyApplication.settings.getString("layout_border", "1").equals("1")) {
            commentClass += "dropshadow ";
        }

        // This is built after the drop-shadow step but before the radius and spacing steps. So the
        // owner's post takes only "dropshadow" plus fixed spacing classes. Moving it below would
        // pull the user's radius and spacing choices into it.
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

        webView.setBackgroundColor(Color.parseColor(backgroundColor));

        //Clear notification for current topic
        Cursor res = MyApplication.database.rawQuery("SELECT topic_id, count1, count2 FROM notification_table", null);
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
                // The stored counts and the badge are only rewritten when the table has rows. With
                // an empty table they keep their old values.
                MyApplication.settingsEditor.putInt("new_topic_count", sum);
                MyApplication.settingsEditor.putInt("known_notification_count",
                        sum + MyApplication.settings.getInt("new_message_count", 0));
                MyApplication.settingsEditor.apply();
                MyApplication.setBadgeCount(
                        getApplication(),
                        sum + MyApplication.settings.getInt("new_message_count", 0));
            }
        } finally {
            // The cursor is closed even if an UPDATE or a settings write throws.
            res.close();
        }

        ImageView profileImageView = (ImageView) findViewById(R.id.profile_image);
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
        showTitle(title);

        MyApplication.logAnalytics(analytics, "Display");
    }

    @Override
    public void onDestroy() {
        appBar.setVisibility(View.GONE);
        ViewGroup wrapper = (ViewGroup) findViewById(R.id.web_container);
        if (wrapper != null) {
            wrapper.removeAllViews();
        }

        // Loads a blank page and detaches both clients before destroy(). This way running page
        // content stops, and no callback reaches this finishing activity.
        webView.loadDataWithBaseURL("http://pantip.com", "", "text/html", "UTF-8", "");
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        // Cleared so onPause and onResume skip the destroyed WebView.
        webView = null;
        if (tts != null) {
            // The queue is emptied before stopping, so nothing queued is spoken after shutdown.
            speechQueue.clear();
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
            tts = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        MyApplication.placeholderActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each branch closes one open layer and returns false without calling super. So a back
        // press hides fullscreen video, the emoticon panel or the post bar and stays on the page.
        // Only when none is open does the press reach super and leave.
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
                // The draft is saved before leaving. Failures are reported instead of thrown, so
                // back still works.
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
        // webView is null once onDestroy has run.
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

        boolean isAdWasHidden = isSpoilShown;

        // The flag is consumed here, so the login refresh runs once per time it is set.
        if (MyApplication.isAdLoaded) {
            MyApplication.isAdLoaded = false;
            ImageView profileImageView = (ImageView) findViewById(R.id.profile_image);


            if (MyApplication.settings.getBoolean("is_login", false)) {
                new MainActivity.NotificationTask(this).executeOnExecutor(MainActivity.threadPool);
                new MainActivity.AnimatedImageTask(profileImageView, this, 100)
                        .executeOnExecutor(MainActivity.threadPool, MyApplication.settings.getString("profile_image", ""));
                MainActivity.ImageInventoryFragment inventory = MainActivity.homeFragment;
                if (inventory != null) {
                    inventory.reload(this);
                }
            } else {
                setBottomBarVisibility(View.GONE);
            }
        }

        // The topic loads on the first resume after onCreate, and again whenever the body is still
        // empty.
        if (bodyHtml.equals("")) {
            loadTopic();
        }
    }

    public void onclick_bookmark(View view) {
        // Any mode other than "default" shows a warning toast, but the jump is still tried.
        if (!bookmarkMode.equals("default")) {
            MyApplication.showShortToast("bookmark อาจไม่ทำงานเมื่อมีการจัดเรียงความเห็น");
        }
        MyApplication.noOpView(view);
        String loc = getBookmarkLocation(topicId);
        // The bookmark location looks like "comment37..."; the digits give the comment number. A
        // location without that form does nothing.
        Matcher m = Pattern.compile("comment(\\d+).*").matcher(loc);
        if (m.find()) {
            int commentNumber = Integer.parseInt(m.group(1));
            // The bookmark's page is the comment number divided by comments per page, rounded up.
            // With 25 per page, comment 26 gives ceil(1.04) = 2 and comment 25 gives exactly 1. If
            // that page is already shown, the WebView scrolls in place; otherwise the anchor is
            // set and the topic reloads.
            if (currentPage == Math.ceil(commentNumber / commentsPerPage.doubleValue())) {
                webView.loadUrl("javascript:scroll_animate_to_bookmark();");
            } else {
                setCurrentComment(getBookmarkLocation(topicId));
                loadTopic();
            }
        }
    }
}
