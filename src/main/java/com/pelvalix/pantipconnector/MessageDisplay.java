/*
 * Shows one private-message conversation in a WebView and lets the user reply to it. onCreate
 * reads the message id from the launching intent and wires up the toolbar, views and WebView. It
 * then starts LoadMessageTask, which fetches the conversation page, pulls each post out with
 * regular expressions and loads a self-built HTML page with the theme's stylesheet and scroll
 * helpers. The click handlers and the back key open and close the compose area (canvasPost,
 * replyBar, imageContainer) and keep the swipe-to-exit gesture in step with the image panel.
 * SendReplyTask posts a reply in two requests and, on success, closes the compose area and reruns
 * LoadMessageTask; both tasks use an empty string to signal failure.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDisplay extends AppCompatActivity implements ObservableScrollViewCallbacks {


    View toolBar;
    ObservableWebView webView;
    /**
     * Static, so every instance of this activity shares it. onCreate reassigns it, and both tasks
     * show it in onPreExecute and hide it in onPostExecute.
     */
    static ProgressBar progressBar;
    SwipeBack swipeBack;
    private AppCompatActivity activity;


    View canvasPost;
    View imageContainer;
    View replyBar;
    View appbar;
    EditText messageInput;
    /**
     * Read from the message_id intent extra. It forms the page path in LoadMessageTask and the
     * msgId field in SendReplyTask.
     */
    String messageId;
    private FirebaseAnalytics analytics;
    /**
     * Read when LoadMessageTask builds the page and converted with MyApplication.pxToDp into the
     * body's top padding.
     */
    int topPadding;

    TextView titleView;

    /**
     * Chosen per theme in onCreate, together with cssName.
     */
    String keyboardImage = "keyboard-white.png";
    /**
     * Stylesheet asset name without its extension; the page links the asset <cssName>.css. The
     * theme switch in onCreate must therefore run before the page is built.
     */
    String cssName = "css2";


    /**
     * Sets the window's dim amount to zero with FLAG_DIM_BEHIND and hides the app bar and web
     * content, leaving only the title. When the enable_animation4 setting is on (default true),
     * the title scales down and HideOnAnimationEndListener receives the end event. Called from
     * onClick_home and from the last back-key branch.
     */
    private void hideViewsAndAnimateTitle() {
        getWindow().getAttributes().dimAmount = 0.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        appbar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        if (MyApplication.settings.getBoolean("enable_animation4", true)) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_title_down);
            animation.setAnimationListener(new HideOnAnimationEndListener(this));
            titleView.startAnimation(animation);
        }

    }



    /**
     * Calls scroll_animate_to_bottom, a function defined only in the page LoadMessageTask builds,
     * so before that page loads there is nothing to call.
     */
    public void down(View v){
        webView.loadUrl("javascript:scroll_animate_to_bottom();");
    }

    /**
     * Replaces the default exit animation with shrink_to_middle; overridePendingTransition has to
     * follow super.finish() to apply to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.shrink_to_middle);
    }

    /**
     * Opens the compose area and hides the top app bar; the back key reverses exactly these three
     * changes.
     */
    public void onClick_chat(View v) {
        canvasPost.setVisibility(View.VISIBLE);
        replyBar.setVisibility(View.VISIBLE);
        appbar.setVisibility(View.GONE);
    }

    /**
     * Toggles the compose area's height by comparing it with
     * MyApplication.messageBarCollapsedHeight. The collapsed height becomes the expanded height,
     * and any other height, expanded or not, becomes collapsed. The image panel is closed first,
     * and swipe-to-exit is re-enabled when that setting is on.
     */
    public void onClick_expand(View v){
        ImageView expandButton = (ImageView) findViewById(R.id.appbar2_expand_button);
        TextView expandText = (TextView) findViewById(R.id.appbar2_expand_text);


        if(imageContainer.getVisibility() == View.VISIBLE) {
            imageContainer.setVisibility(View.GONE);

            if(MyApplication.settings.getBoolean("swipe_to_exit", true))
                swipeBack.setTouchEnabled(true);
        }

        if(canvasPost.getLayoutParams().height == MyApplication.messageBarCollapsedHeight){

            canvasPost.getLayoutParams().height = MyApplication.messageBarExpandedHeight;
            expandButton.setImageResource(R.drawable.appbar_collapse);
            expandText.setText(R.string.txt_collapse);
        }else{

            canvasPost.getLayoutParams().height = MyApplication.messageBarCollapsedHeight;
            expandButton.setImageResource(R.drawable.appbar_expand);
            expandText.setText(R.string.txt_expand);
        }
    }

    /**
     * On API 21 and above, finishAfterTransition lets shared-element transitions run back. The
     * title animation then starts while the activity is already finishing.
     */
    public void onClick_home(View v){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
        hideViewsAndAnimateTitle();
    }

    /**
     * Shows or hides the image panel. Opening it collapses an expanded compose area, hides the
     * soft keyboard and turns off swipe-to-exit, so gestures inside the panel don't close the
     * activity. Closing it turns the gesture back on. Both swipe changes happen only when the
     * swipe_to_exit setting (default true) is on; otherwise the SwipeBack touch state is left
     * alone.
     */
    public void onClick_image_container(View v){

        if (imageContainer.getVisibility() == View.GONE) {

            if (canvasPost.getLayoutParams().height == MyApplication.messageBarExpandedHeight) {
                canvasPost.getLayoutParams().height = MyApplication.messageBarCollapsedHeight;
            }

            imageContainer.setVisibility(View.VISIBLE);
            //Remove keyboard if show
            View view = this.getCurrentFocus();
            // getCurrentFocus is null when nothing has focus, and then there is no window token to
            // hide the keyboard from.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            //Disable swipe gesture
            if(MyApplication.settings.getBoolean("swipe_to_exit", true))
                swipeBack.setTouchEnabled(false);

        }else{
            imageContainer.setVisibility(View.GONE);

            if(MyApplication.settings.getBoolean("swipe_to_exit", true))
                swipeBack.setTouchEnabled(true);
        }
    }

    /**
     * An empty input only shows a toast; text made only of spaces passes this check and is sent.
     */
    public void onClick_post(View v){

        if(messageInput.getText().toString().equals("")){
            Toast.makeText(getApplication(),"ยังไม่ได้ใส่ข้อความ", Toast.LENGTH_SHORT).show();
            return;
        }

        new SendReplyTask().execute();

    }

    public void onClick_up(View v){
        webView.loadUrl("javascript:scroll_animate_to_top();");
    }

    /**
     * Window adjustments for the new configuration are delegated to
     * MyApplication.applyWindowConfiguration. The activity is not recreated here, so the loaded
     * page stays as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApplication.applyWindowConfiguration(newConfig, getWindow());


    }

    /**
     * The menu item's group id is the key into MainActivity.imageUrlById. The action is chosen by
     * comparing the item's title with the txt_remove and txt_open strings. Any other title does
     * nothing, yet the event is still reported as handled by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String id = String.valueOf(item.getGroupId());
        String menuImageUrl = MainActivity.imageUrlById.get(id);

        if(item.getTitle().toString().equals(getString(R.string.txt_remove))){
            MyApplication.removeItem(this, id, menuImageUrl);
        }else if(item.getTitle().toString().equals(getString(R.string.txt_open))){
            MyApplication.openUrl(this, menuImageUrl);
        }
        return true;
    }

    /**
     * Order matters here. The theme is applied before any layout is set, and every view field is
     * assigned only after the message id and login checks pass. An early return therefore leaves
     * the views and webView null, and onKeyDown, onPause and onResume check those fields for null
     * before use.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        MainActivity.applyTheme(this, true);

        activity = this;

        analytics = FirebaseAnalytics.getInstance(this);

        // setupSwipeBack installs the content layout. It may return null, in which case no
        // scroll-check listener is attached.
        swipeBack = MyApplication.setupSwipeBack(this, R.layout.activity_message_display);
        if (swipeBack != null) {
            swipeBack.setOnInterceptMoveEventListener(new ScrollCheckListener(this));
        }

        //If id doesn't exist
        if(!getIntent().hasExtra("message_id")){

            // Without the message_id extra there is nothing to load, so only a dialog is shown and
            // onCreate stops. What happens on OK is left to MessageDismissListener.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("ไม่สามารถเปิดข้อความได้");

            // set dialog message
            alertDialogBuilder
                    .setMessage("ไม่พบหมายเลขข้อความ")
                    .setCancelable(true)
                    .setPositiveButton("OK", new MessageDismissListener(this));

            // create alert dialog
            alertDialogBuilder.show();

            return;
        }

        messageId = getIntent().getStringExtra("message_id");

        //check if login
        if(!MainActivity.isLoggedIn(this))
            return;

        // Reached only when MainActivity.isLoggedIn returned true; otherwise onCreate has already
        // returned and none of the views below were looked up.
        toolBar = findViewById(R.id.tool_bar);
        Toolbar toolbar = (Toolbar) toolBar;

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The built-in up arrow and title are turned off and replaced by the inflated
        // actionbar_message_display view, whose title TextView shows the message_name extra.
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // The toolbar is passed as parent only to get layout params (attachToRoot is false);
        // setCustomView attaches the view afterwards.
        View mCustomView = mInflater.inflate(R.layout.actionbar_message_display, (ViewGroup) findViewById(R.id.tool_bar), false);

        titleView = (TextView)mCustomView.findViewById(R.id.title);

        actionBar.setCustomView(mCustomView);

        // Zero content insets let the custom view span the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);

        titleView.setText(getIntent().getStringExtra("message_name"));

        // Posted to the title view's queue, so it runs after the current layout pass rather than
        // during onCreate.
        titleView.post(new ToolbarHeightRunnable(this));

        replyBar = (View)findViewById(R.id.appbar2);
        appbar = (View)findViewById(R.id.appbar);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        canvasPost = findViewById(R.id.canvas_post);
        imageContainer = findViewById(R.id.image_container);
        messageInput = (EditText)findViewById(R.id.tb_messages);

        MessageWebViewClient client = new MessageWebViewClient(this);

        webView = (ObservableWebView) findViewById(R.id.web);

        webView.setScrollViewCallbacks(this);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new MessageChromeClient(this));

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale and goes to the
        // network only on a cache miss.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Started before the theme switch below. Its onPostExecute runs on the main thread only
        // after onCreate returns, so cssName is already set when the page is built.
        new LoadMessageTask().execute();

        // Values 1 to 4 of themes select the light, black, pink and brown styles. Anything else,
        // including the default 0, uses the base css2 stylesheet and the Background color.
        int themeIndex = MyApplication.settings.getInt("themes", 0);

        switch (themeIndex) {
            case 1:
                //light
                cssName = "css2_light";
                keyboardImage = "keyboard.png";
                webView.setBackgroundColor(getResources().getColor(R.color.LightBackground));
                break;
            case 2:
                //black

                cssName = "css2_black";
                keyboardImage = "keyboard-white.png";
                webView.setBackgroundColor(getResources().getColor(R.color.BlackBackground));
                break;
            case 3:
                //pink
                cssName = "css2_pink";
                keyboardImage = "keyboard.png";
                webView.setBackgroundColor(getResources().getColor(R.color.PinkBackground));
                break;
            case 4:
                //brown
                cssName = "css2_brown";
                keyboardImage = "keyboard.png";
                webView.setBackgroundColor(getResources().getColor(R.color.BrownBackground));
                break;
            default:
                //default
                cssName = "css2";
                keyboardImage = "keyboard-white.png";
                webView.setBackgroundColor(getResources().getColor(R.color.Background));
                break;
        }

        // Emoticons load once per process: the task runs only while MainActivity.emoticonGroups is
        // empty, and it receives the application context rather than this activity.
        if(MainActivity.emoticonGroups.size() == 0)
            new MainActivity.EmoticonLoadTask(getApplication()).execute();

        //Send firebase event
        MyApplication.sendScreenEvent(analytics, "MessageDisplay");

    }

    @Override
    public void onDestroy() {

        MyApplication.releaseActivity(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only after onCreate has set up the views (canvasPost non-null). Each
        // branch undoes one layer, innermost first: the image panel, then the compose area, then
        // an unsent draft, which prompts a dialog. Returning false in those branches skips
        // super.onKeyDown, so the default back handling never starts and the activity stays open.
        if(keyCode == KeyEvent.KEYCODE_BACK && canvasPost != null){

            // Looked up again here rather than read from imageContainer; both refer to
            // R.id.image_container.
            View v = findViewById(R.id.image_container);

            if(v.getVisibility() == View.VISIBLE){

                v.setVisibility(View.GONE);

                //Enable swipe gesture
                if(MyApplication.settings.getBoolean("swipe_to_exit", true))
                    swipeBack.setTouchEnabled(true);

                return false;
            }else if(canvasPost.getVisibility() == View.VISIBLE){
                canvasPost.setVisibility(View.GONE);
                replyBar.setVisibility(View.GONE);
                appbar.setVisibility(View.VISIBLE);

                return false;
            }
            else if(!messageInput.getText().toString().equals("")) {

                // This branch is reached only when the compose area is closed and the input still
                // holds text. DismissFinishListener and MessageDialogCancelListener handle the two
                // buttons.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set title
                alertDialogBuilder.setTitle("คำเตือน");

                // set dialog message
                alertDialogBuilder
                        .setMessage("คุณมีข้อความค้างอยู่")
                        .setCancelable(true)
                        .setPositiveButton("ออก", new DismissFinishListener(this))
                        .setNegativeButton("ไม่ออก", new MessageDialogCancelListener(this));

                // create alert dialog
                alertDialogBuilder.show();

                return false;
            }
            else {

                // Final branch: empties the web container and loads a blank page into webView
                // before the title animation. It then falls through to super.onKeyDown, so the
                // normal back handling closes the activity.
                ViewGroup vg = (ViewGroup) findViewById(R.id.web_container);
                if(vg != null)
                    vg.removeAllViews();
                //Clear data
                if(webView != null)
                    webView.loadDataWithBaseURL("http://pantip.com","<html></html>", "text/html","UTF-8","");

                hideViewsAndAnimateTitle();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // pauseTimers pauses JavaScript timers, parsing and layout for every WebView in the
        // process, not just this one, so onResume must resume them.
        super.onPause();
        if(webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if(webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    /**
     * The preview runs on MainActivity.threadPool via executeOnExecutor. This class's own tasks
     * use execute(), which runs them one at a time on AsyncTask's shared serial executor.
     */
    public void preview_message_click(View v){

        if(messageInput.getText().length() > 0){

            // Start an asynctask
            new MyApplication.PreviewCommentTask(this, messageInput.getText().toString()).executeOnExecutor(MainActivity.threadPool);
        }else{
            MyApplication.showToast("โปรดใส่ข้อความ");
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // ScrollUtils.getFloat clamps -scrollY into the range from minus the toolbar height to 0,
        // so the toolbar slides up as the page scrolls and stops once fully hidden. With a 168 px
        // toolbar, scrollY 50 gives -50, scrollY 400 gives -168, and a negative scrollY from
        // overscroll gives 0.
        final float toolbarTranslationY = ScrollUtils.getFloat(-scrollY, -toolBar.getHeight(), 0);

        // Any running animation on the toolbar is cancelled first, so it cannot overwrite the
        // translation set on the next line.
        com.nineoldandroids.view.ViewPropertyAnimator.animate(toolBar)
                .cancel();
        com.nineoldandroids.view.ViewHelper.setTranslationY(toolBar, toolbarTranslationY);
    }

    /**
     * Required by ObservableScrollViewCallbacks; no action is taken on this event.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState s) {

    }

    /**
     * Required by ObservableScrollViewCallbacks; no action is taken on this event.
     */
    @Override
    public void onDownMotionEvent() {

    }




    /**
     * Sends a reply in two POSTs. First, the raw text goes to render_bbcode_replay, whose JSON
     * disp field holds the rendered HTML. Then the raw text, the rendered HTML and msgId go to
     * send_reply. The second response is handed to onPostExecute, and an empty string stands for
     * any failure.
     */
    private class SendReplyTask extends AsyncTask <String, String, String> {

        /**
         * Encoded in onPreExecute on the main thread, since the EditText has to be read there, and
         * used by both requests.
         */
        String encodedMessage;

        @Override
        protected String doInBackground(String... params) {

            try {

                String url = "https://pantip.com/message/private_message/render_bbcode_replay";
                // update%5Braw%5D is the percent-encoded form of update[raw]. The value is already
                // encoded, so it is appended as is.
                String content =  MainActivity.httpPost(url, "update%5Braw%5D=" + encodedMessage);

                JSONObject obj = new JSONObject(content);

                String htmlMessage = obj.getString("disp");

                url = "https://pantip.com/message/private_message/send_reply";

                // A %% in the format string yields a literal %, so value%%5Braw%%5D becomes
                // value%5Braw%5D, that is value[raw]. The rendered HTML is encoded here, while
                // messageId goes in as it stands.
                content = String.format("value%%5Braw%%5D=%s&value%%5Bdisp%%5D=%s&msgId=%s",
                        encodedMessage,
                        URLEncoder.encode(htmlMessage),
                        messageId);

                content =  MainActivity.httpPost(url, content);

                // An empty body shows Connection failed but is still returned, and onPostExecute
                // treats that empty string as failure.
                if(content.equals(""))
                    publishProgress("Connection failed");

                return content;

            } catch (Exception e) {
                e.printStackTrace();

                // Some exceptions carry no message, so a default text is shown instead.
                if(e.getMessage() != null)
                    publishProgress(e.getMessage());
                else
                    publishProgress(MyApplication.defaultErrorMessage);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread, so it can show a toast for a message published from the
            // background.
            MyApplication.showToast(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Before sending: the image panel is closed (re-enabling swipe when allowed), the
            // compose area is forced to its collapsed height, and both bars are disabled until
            // onPostExecute re-enables them.
            progressBar.setVisibility(View.VISIBLE);

            if(imageContainer.getVisibility() == View.VISIBLE){

                imageContainer.setVisibility(View.GONE);

                //Enable swipe gesture
                if(MyApplication.settings.getBoolean("swipe_to_exit", true))
                    swipeBack.setTouchEnabled(true);

            }

            if(canvasPost.getLayoutParams().height != MyApplication.messageBarCollapsedHeight)
                canvasPost.getLayoutParams().height = MyApplication.messageBarCollapsedHeight;

            canvasPost.setEnabled(false);
            replyBar.setEnabled(false);

            encodedMessage = URLEncoder.encode(messageInput.getText().toString());
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            canvasPost.setEnabled(true);
            replyBar.setEnabled(true);
            // A failure already produced a toast in the background, so nothing more is done here.
            if (response.equals(""))
                return;

            try {

                JSONObject obj=  new JSONObject(response);

                // On success the draft is cleared and the compose area closed before reloading, so
                // the new reply shows up in the freshly loaded page.
                if(obj.optString("status").equals("success")){
                    messageInput.setText("");
                    canvasPost.setVisibility(View.GONE);
                    replyBar.setVisibility(View.GONE);
                    if(canvasPost.getLayoutParams().height == MyApplication.messageBarExpandedHeight)
                        canvasPost.getLayoutParams().height = MyApplication.messageBarCollapsedHeight;
                    appbar.setVisibility(View.VISIBLE);
                    new LoadMessageTask().execute();

                }else{
                    // getBoolean throws when error is missing, and the catch below only logs that,
                    // so no alert appears in that case. The error text goes through Html.fromHtml
                    // to strip its markup.
                    if(obj.getBoolean("error")){
                        MainActivity.showAlert("Error", Html.fromHtml(obj.getString("error_message")).toString(),  MessageDisplay.this);
                    }else{
                        MainActivity.showAlert("Error", "Unknown error", MessageDisplay.this);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the message page, rebuilds it as a chat-style HTML document and loads it into
     * webView. Only the network call happens in doInBackground; all parsing and page building
     * happen in onPostExecute on the main thread.
     */
    private class LoadMessageTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            try {

                String url = "https://pantip.com/message/" + messageId;
                String content =  MainActivity.httpGet(url);

                // An empty body shows Connection failed but is still returned, and onPostExecute
                // stops on that empty string.
                if(content.equals(""))
                    publishProgress("Connection failed");

                return content;

            } catch (Exception e) {
                e.printStackTrace();

                if(e.getMessage() != null)
                    publishProgress(e.getMessage());
                else
                    publishProgress(MyApplication.defaultErrorMessage);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Unlike SendReplyTask, this shows the toast directly with the application context.
            Toast.makeText(getApplication(),progress[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);

            if(response.equals(""))
                return;

            // Nothing is loaded when webView is null.
            if(webView == null)
                return;

            JSONArray array = new JSONArray();

            // The participant list is the text after the fixed label, up to the first </div>,
            // where the lazy group stops. Without a match the label is still shown with nothing
            // after it.
            Pattern pattern = Pattern.compile("มีใครบ้างในนี้: (.*?)</div>");
            Matcher matcher = pattern.matcher(response);

            String participant = "มีใครบ้างในนี้: ";

            if(matcher.find()){
                participant += matcher.group(1);
            }

            participant = "<div class='participant'>" +participant + "</div>";

            // The string pieces join so that each line break is matched as \n?\t*: "\\n" + "?\\t*"
            // becomes an optional newline followed by any number of tabs. Group 1 is the post body
            // between the left-side status div and the clearboth div. DOTALL lets .+? cross lines,
            // and its laziness keeps each match to a single post.
            pattern = Pattern.compile("<div class=\"display-post-wrapper display-post-msg\">\\n" +
                    "?\\t*<div class=\"display-post-wrapper-inner\">\\n" +
                    "?\\t*<div class=\"display-post-status\">\\n" +
                    "?\\t*</div>\\n" +
                    "?\\t*<div class=\"display-post-status-leftside\">(.+?)<div class=\"clearboth\"></div>\\n" +
                    "?\\t*</div>\\n" +
                    "?\\t*</div>\\n" +
                    "?\\t*</div>", Pattern.DOTALL);
            matcher = pattern.matcher(response);

            String time = "";
            String message = "";
            // Reassigning pattern inside the loop does not affect this matcher, which keeps the
            // compiled outer pattern. A post without a profile-name link is skipped entirely.
            while (matcher.find()) {

                String temp = matcher.group(1);

                // Group 1 is the profile link (no whitespace) and group 2 is the author name.
                pattern = Pattern.compile("<a class=\"profile-name\" href=\"(\\S+)\" .*?>(.*?)</a>", Pattern.DOTALL);
                Matcher m = pattern.matcher(temp);

                if(m.find()){
                    // time and message are reset for each post, so a post missing either one does
                    // not inherit the previous post's value.
                    time = "";
                    message = "";
                    pattern = Pattern.compile("<abbr class=\"timeago\" title=\"(.*?)\" data-utime=", Pattern.DOTALL);
                    Matcher timeMatcher = pattern.matcher(matcher.group(1));

                    if(timeMatcher.find()){

                        time = timeMatcher.group(1);
                        // Wraps the timeago title in a posted_time span.
                        time = String.format("<span class=\"posted_time\">%s</span>", time);
                    }

                    // Group 1 is the story body up to three closing divs; with DOTALL and a lazy
                    // group it stops at the first such run.
                    pattern = Pattern.compile("<div class=\"display-post-story\">\\n?" +
                            "\\t*(.*?)" +
                            "\\t*</div>\\n?" +
                            "\\t*</div>\\n?" +
                            "\\t*</div>", Pattern.DOTALL);
                    Matcher storyMatcher = pattern.matcher(matcher.group(1));

                    if(storyMatcher.find()){
                        message = storyMatcher.group(1);
                    }

                    String messageBody = String.format("<div class=\"message_body\">%s</div>", message);

                    // If a put throws, the partly filled object is still appended. The render loop
                    // below then skips it when a required key is missing.
                    JSONObject obj = new JSONObject();

                    try {

                        obj.put("author", m.group(2));
                        obj.put("profile_link", m.group(1));

                        // The avatar is optional. Without it avatar_image is absent, and the
                        // render loop substitutes a default image.
                        pattern = Pattern.compile("<img title=\".+?\" src=\"(\\S+)\"></a>", Pattern.DOTALL);
                        Matcher avatarMatcher = pattern.matcher(matcher.group(1));

                        if(avatarMatcher.find()){
                            obj.put("avatar_image" , avatarMatcher.group(1));
                        }

                        // Stored as the string true or false, which JSONObject.getBoolean later
                        // accepts. Comparing with the saved username decides which side the post
                        // is styled for.
                        obj.put("is_author", m.group(2).equals(MyApplication.settings.getString("username", "")) ? "true" : "false");
                        obj.put("message", messageBody);
                        obj.put("time", time);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    array.put(obj);
                }

            }

            JSONObject obj;

            // Each post becomes one author_container block appended to htmlMsg. A post that throws
            // is skipped and the rest still render.
            String htmlMsg = "";
            for (int i = 0; i < array.length(); i++) {
                try {

                    obj = array.getJSONObject(i);

                    String avatar = obj.optString("avatar_image", "");

                    if(avatar.equals(""))
                        avatar = "https://pantip.com/images/unknown-avatar-128x128.png";
                    else if(avatar.contains("https://"));
                    else
                        avatar = "http://pantip.com" + avatar;

                    // targetStyle (owner or other) fills three class names: X-margin on the
                    // container, author X on the link and image_avatar_X on the image.
                    String targetStyle = obj.getBoolean("is_author") ? "owner" : "other";

                    // The link's href appends username and avatar query parameters to the profile
                    // link. MainActivity.resolveImageUrl supplies the src of the avatar image
                    // itself.
                    htmlMsg += String.format("<div class=\"author_container %s-margin\">\n" +
                            "    <a class=\"author %s\" href=\"%s\"><img class=\"image_avatar_%s\" src=\"%s\"> <span style=\"display: inline-block; vertical-align: middle\"><span class=\"author_text\">%s</span> <br/>%s</span></a>\n" +
                            "    <div class=\"message\">\n" +
                            "        %s\n" +
                            "    </div>\n" +
                            "</div>",
                            targetStyle,
                            targetStyle,
                            obj.getString("profile_link") + "?username=" + obj.getString("author") + "&avatar=" + avatar,
                            targetStyle,
                            MainActivity.resolveImageUrl(avatar, false),
                            obj.getString("author"),
                            obj.getString("time"),
                            obj.getString("message"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The page head sets the body's top padding from topPadding and its font size from the
            // percent setting. In-post images start at 0.1 opacity and fade in once loaded. The
            // head links the theme stylesheet and common1.css and loads the bundled jQuery and
            // unveil scripts. On document ready the page jumps to the bottom through
            // scroll_to_bottom.
            String content = "<!DOCTYPE HTML>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<style type=\"text/css\">" +
                    "body{" +
                    "   padding-top: " + MyApplication.pxToDp(topPadding) + "px;" +
                    "   font-size: " + MainActivity.getFontSizePercent() + "%;" +
                    "}" +
                    ".img-in-post{" +
                    "   opacity: 0.1;" +
                    "   -webkit-transition: opacity 0.6s ease-in;" +
                    "   transition: opacity 0.6s ease-in;" +
                    "   min-width: 70px;" +
                    "   max-width: 100%;" +
                    "   border: none;" +
                    "   width: auto;" +
                    "}" +
                    "</style>" +
                    "<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/" + cssName + ".css\" />\n" +
                    "<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/common1.css\" />\n" +
                    "<script src=\"file:///android_asset/java/jquery-1.11.1.min.js\"></script>" +
                    "<script src=\"file:///android_asset/java/jquery.unveil.js\"></script>" +
                    "<script>" +
                    "$(document).ready(function(){" +
                    "   $(\".youtube-thumbnail a\").unveil2(100);" +
                    "   $(\".img-in-post\").unveil(100, function() {" +
                    "   $(this).load(function() {" +
                    "       this.style.opacity = 1;" +
                    "   });" +
                    "});" +
                    "    scroll_to_bottom();" +
                    "});" +
                    "$(window).load(function(){";

            //  Before API 21 the body width is set explicitly
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // A width is applied only when both stored screen widths are known (greater than
                // zero). The current orientation picks which one, converted with pxToDp.
                if (MainActivity.screenWidthPortrait > 0 && MainActivity.screenWidthLandscape > 0) {
                    if (getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        content += "$(\"body\").width(" + String.valueOf(MyApplication.pxToDp(MainActivity.screenWidthPortrait)) + ");";
                    } else {
                        content += "$(\"body\").width(" + String.valueOf(MyApplication.pxToDp(MainActivity.screenWidthLandscape)) + ");";
                    }
                }
            }

            // Closes the window load handler; everything appended before this line runs inside it.
            content += "});";


            // The same width rule applies again on orientationchange: a window.orientation of 0
            // means portrait, and any other value gets the landscape width.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (MainActivity.screenWidthPortrait > 0 && MainActivity.screenWidthLandscape > 0) {
                    content += "window.addEventListener(\"orientationchange\", function() {\n" +
                            "   if(window.orientation == 0){" +
                            "       $(\"body\").width(" + String.valueOf(MyApplication.pxToDp(MainActivity.screenWidthPortrait)) + ");" +
                            "   }else{" +
                            "       $(\"body\").width(" + String.valueOf(MyApplication.pxToDp(MainActivity.screenWidthLandscape)) + ");" +
                            "   }" +
                            "}, false);";
                }
            }


            // Down and onClick_up call scroll_animate_to_bottom and scroll_animate_to_top through
            // javascript: URLs; scroll_to_bottom is the zero-duration variant used on load. Every
            // img-in-post src is rewritten to loader.gif, with the real URL moved to data-src for
            // unveil to load. A click on such an image navigates to data-src while that attribute
            // exists, or to src otherwise. Spoil buttons toggle the hidden text that follows them
            // and swap their labels.
            content += "function scroll_animate_to_bottom(){\n" +
                    "    $('html, body').animate(\n" +
                    "    {\n" +
                    "        'scrollTop':   $(document).height()\n" +
                    "    }, 500);\n" +
                    "}\n" +
                    "function scroll_to_bottom(){\n" +
                    "    $('html, body').animate(\n" +
                    "    {\n" +
                    "        'scrollTop':   $(document).height()\n" +
                    "    }, 0);\n" +
                    "}\n" +
                    "function scroll_animate_to_top()\n" +
                    "{\n" +
                    "    $('html, body').animate(\n" +
                    "    {\n" +
                    "        'scrollTop':   0\n" +
                    "    }, 500);\n" +
                    "}" +
                    "$(document).on('click', '.img-in-post',\n" +
                    "    function(){\n" +
                    "        var attr = $(this).attr('data-src');\n" +
                    "        if (typeof attr !== typeof undefined && attr !== false) {\n" +
                    "            window.location.href = $(this).attr('data-src');\n" +
                    "        }else{\n" +
                    "            window.location.href = $(this).attr('src');\n" +
                    "        }\n" +
                    "    }\n" +
                    ");" +
                    "$(document).on('mousedown', '.avatar',  \n" +
                    "function(){\n" +
                    "    $(this).css({ 'opacity' : 0.4});\n" +
                    "});\n" +
                    "\n" +
                    "$(document).on('mouseleave', '.avatar', \n" +
                    "function(){\n" +
                    "    $(this).css({ 'opacity' : 1});\n" +
                    "});\n" +
                    "\n" +
                    "$(document).on('click', '.spoil-btn',\n" +
                    "function()\n" +
                    "{\n" +
                    "\t\t\n" +
                    "$(this).html('[Spoil] คลิกเพื่อดูข้อความที่ซ่อนไว้').toggleClass('spoil_hide').next().toggle();\n" +
                    "\t\t\n" +
                    "$('.spoil_hide').html('[Spoil] คลิกเพื่อซ่อนข้อความ');\n" +
                    "\t\n" +
                    "});\n" +
                    "</script>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    participant +
                    htmlMsg.replaceAll("class=\"img-in-post\" src=\"", "class=\"img-in-post\" src=\"file:///android_asset/loader.gif\" data-src=\"") +
                    "<br /></body></html>";

            // The https base URL makes relative links and images inside the posts resolve against
            // the site.
            if(webView != null)
                webView.loadDataWithBaseURL("https://pantip.com",content, "text/html","UTF-8","");
        }
    }
}
