package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class Display extends android.support.v7.app.m implements ObservableScrollViewCallbacks {
    private class ChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onHideCustomView()
        {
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
            if(customView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            if(view == null)
            {
                MyApplication.showShortToast("ไม่สามารถดูเต็มหน้าจอได้");
                return;
            }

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
        String cacheId = "", date = "";
        ProgressBar progressBar;
        AlertDialog dialog;
        boolean dated;
        CacheDownloadTask(AlertDialog d, String tid, String date, boolean dated, ProgressBar progressBar)
        {
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            dialog = d;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            cacheId = tid;
            this.date = date;
            this.dated = dated;
        }
        @Override
        protected String doInBackground(String... params) {
            try
            {
                String topicMeta;
                if(!date.equals("")) //Download a topic
                {
                    topicMeta = MainActivity.fetchUrl("http://www.offline-cache.example/pantip/cache.php?topic_id=" + cacheId + "&date=" + date);

                    int pageCount = Integer.parseInt(topicMeta.replace("\n", ""));
                    pageCount -= 4;

                    String baseUrl = "http://www.offline-cache.example/pantip/offline/" + cacheId + "/" + date + "/";

                    publishProgress("Downloading topic");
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

            if(!result.equals("") && !result.equals("0"))
            {
                if(date.equals("")) //Display dated list
                {
                    ((TextView)dialog.findViewById(R.id.details)).setText(R.string.txt_select_date_time);
                    RadioGroup cacheList = (RadioGroup) dialog.findViewById(R.id.radio_group_cache);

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

                    positiveButton.setOnClickListener(new CacheDownloadClickListener(this));
                }
                else
                {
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
                        MyApplication.showShortToast("เกิดข้อผิดพลาด");
                    }
                }
            }
            else //Google cache
            {
                ((TextView)dialog.findViewById(R.id.details)).setText(R.string.txt_cache_not_found);
                positiveButton.setText(getString(R.string.txt_try_google_cache));
                positiveButton.setOnClickListener(new DisplayCloseClickListener(this));
                negativeButton.setOnClickListener(new DisplayDismissClickListener(this));
            }
        }

    }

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
            progressBar.setVisibility(View.VISIBLE);
            bookmarkButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if(result.equals("")) {
                switchInstance.setChecked(!switchInstance.isChecked());
                switchInstance.setClickable(true);
            } else {
                switchInstance.setClickable(true);
                try {
                    JSONObject data = new JSONObject(result);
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
                bookmarkButton.setEnabled(true);
            }
        }

    }

    //Vars
    static Integer commentsPerPage = 25, pageSize = 4;
    View bookmarkButton;
    ProgressBar progressBar;

    private View customView; //For video fullscreen
    private FrameLayout customViewContainer; //For video fullscreen

    private WebChromeClient.CustomViewCallback customViewCallback; //For video fullscreen

    JSONObject topicJson;
    Integer followStatus;
    ObservableWebView webView;
    boolean stateFlag;
    Boolean autoHideBar, offlineMode, isAdPage, isDownloaded;
    String commentAnchor, topicId, topicName, topicType, cacheRoot, cacheKey;
    boolean bookmarked, hasVoted;
    JSONObject pageCache;
    String commentClass;

    private String renderReplies(JSONObject data, String ref) throws JSONException {
        String result = "";

        if (data.has("reply_count") && data.getInt("reply_count") > 0) {
            int curBlock = 0;
            if (!isAdPage && !autoHideBar && !isDownloaded) {
                result += buildPreviousCommentsLink(data.getInt("reply_count"), data.getInt("first_reply"), (data.getInt("_id") == 0) ? data.getInt("comment_id") : data.getInt("_id"), ref);
                Matcher m = Pattern.compile("comment(\\d+).*").matcher(commentAnchor);
                if (m.find())
                    curBlock = Integer.parseInt(m.group(1));

                if (curBlock != data.getInt("comment_no") && data.getInt("comment_no") != 0) {
                    if (!MyApplication.settings.getBoolean("auto_expand_subcomment", false))
                        result += "<div class=\"show_reply_btn " + commentClass + " replier sub-comment\">แสดงความเห็นย่อย (" + data.getString("reply_count") + ")</div>";
                    result += "<div class=\"reply_container\" ";
                    if (!MyApplication.settings.getBoolean("auto_expand_subcomment", false))
                        result += "style=\"display: none\"";
                    result += ">";
                }
            }

            if (data.has("replies"))
                result += renderComments(data.getJSONArray("replies"), ref, false);
            if (!isAdPage && !autoHideBar && !isDownloaded) {
                result += renderLoadMore(data.getInt("reply_count"), data.getInt("last_reply"), (data.getInt("_id") == 0) ? data.getInt("comment_id") : data.getInt("_id"), ref);

                if (curBlock != data.getInt("comment_no") && data.getInt("comment_no") != 0)
                    result += "</div>";
            }
        }

        return result;
    }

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
        if (offlineMode) {
            try {
                String comments = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/" + String.valueOf(page) + ".dat");
                pageCache.put(String.valueOf(page), new JSONObject(comments));
                parseTopicData(comments);
                renderPage();
            } catch(Exception e) {
                MyApplication.showError(e, "040");
            }
        } else {
            String url = "https://pantip.com/forum/topic/render_comments" +
                    "?tid=" + topicId +
                    "&param=" + params +
                    "&type=" + topicType +
                    "&time=0.11323687876574695" +
                    "&_=" + MainActivity.generateUniqueId() +
                    ((page > 1) ? "&page=" + String.valueOf(page) : "") +
                    ((page > 1) ? "&expand=1" : "");

            PageLoader loader = new PageLoader(getApplication());
            loader.execute(url);
        }
    }

    void injectComments(String jsonComments, String ref) throws JSONException {
        jsonComments = jsonComments.replace("{\"sec\":(\\d+),\"usec\":0}", "$1");
        JSONObject result = new JSONObject(jsonComments);
        JSONObject comChild = null;
        String html = "";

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

        html = html.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "");
        if (!result.has("lnext")) {
            comChild = result.getJSONObject("lprev");
            webView.loadUrl(String.format("javascript:inject('prev-btn-%s', '%s');", comChild.getInt("comment_id"), html));
        } else {
            comChild = result.getJSONObject("lnext");
            webView.loadUrl("javascript:inject('more-btn-" + comChild.getInt("comment_id") + "', '" + html + "');");
        }
    }

    private void showCacheDialog(boolean reset, String errorTitle) {
        if(isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View container = getLayoutInflater().inflate(R.layout.dialog_cache, null);
        builder.setView(container);
        builder.setPositiveButton(getString(R.string.txt_download), null);
        builder.setNegativeButton(getString(R.string.txt_cancel), new DismissDialogListener2(this));

        AlertDialog dialog = builder.create();
        ProgressBar progressBar = (ProgressBar) container.findViewById(R.id.progress);
        dialog.setOnShowListener(new DialogShowTaskListener(this, dialog, reset, progressBar));
        dialog.show();

        if(reset) {
            TextView errorTextView = (TextView) container.findViewById(R.id.is_deleted);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorTitle);
        }
    }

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
        if (id.equals("") || topicName.equals("") || cmtId.equals("")) {
            return;
        }

        if (!cmtId.matches("^comment.*")) {
            Toast.makeText(context, "Invalid bookmark", Toast.LENGTH_SHORT).show();
            return;
        }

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

        MyApplication.database.execSQL("DELETE FROM bookmark_table WHERE topic_id = ?", new Object[]{id});

        if (MyApplication.settings.getBoolean("is_login", false)) {
            new BookmarkSyncTask(context).execute("mark=" + cmtId + "&topic_id=" + id + "&del=Y");
        }
    }

    static String identity(String s){
        return s;
    }

    String echo(String s){
        return s;
    }
}
